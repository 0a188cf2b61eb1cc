/*
 * Builds one harness per network. The constructor creates an activity and an AdsController, then
 * empties the network registry and registers only this network's MediationInfoData. manager()
 * builds a banner or fullscreen manager over that one entry and writes it into the host's private
 * managers array by reflection, so the host's show path reaches it. loadAndShow() runs the looper
 * until that manager loads or its agent reports an error, then shows the ad and records callback
 * names in events. The registry, the weak activity and CAS.settings are process-wide, so building
 * a new instance replaces the previous one's registry entry and activity.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
import com.cleversolutions.Looping
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.AdsController
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.BannerManager
import com.cleversolutions.internal.BaseMediationManager
import com.cleversolutions.internal.FullscreenManager
import com.cleversolutions.internal.MediationInfoData
import com.cleversolutions.internal.NetworkRegistry
import org.robolectric.Robolectric

/**
 * One network alone in the settings, run through the registry and a manager of each ad type, as
 * CAS.initialize would: the manager takes the place of the host's.
 */
internal class Networks(net: String, settings: String = MediationInfoData.demoId) {
    /**
     * setup() takes the activity through create, start and resume, so it can hold the banner view
     * as content.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val adsSettings = CAS.settings as AdsSettingsImpl
    val info = MediationInfoData(net, settings = settings, lvl = 1)
    val host: AdsController
    /**
     * Callback names in arrival order. loadAndShow returns this same list, so later callbacks
     * still append to a list a test already holds.
     */
    val events = ArrayList<String>()

    init {
        CASWeakActivity.set(activity)
        host = AdsController(activity, "test.$net", 0, adsSettings, false, null)
        // the host registered the app's settings: this network stands alone instead
        NetworkRegistry.networkMap.clear()
        NetworkRegistry.register(arrayOf(info), adsSettings, false)
    }

    val callback = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) { events.add("shown") }
        override fun onShowFailed(message: String) { events.add("failed $message") }
        override fun onClicked() { events.add("clicked") }
        override fun onComplete() { events.add("complete") }
        override fun onClosed() { events.add("closed") }
    }

    fun manager(type: AdType): BaseMediationManager {
        // Both kinds of manager get the single info entry, so agents[0] in loadAndShow is that
        // entry's agent.
        val manager = if (type == AdType.Banner) BannerManager(intArrayOf(0), arrayOf(info), host, adsSettings)
        else FullscreenManager(type, intArrayOf(0), arrayOf(info), host, adsSettings)
        manager.enable()
        // the host's own manager of the type is this one
        val managers = AdsController::class.java.getDeclaredField("managers").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (managers.get(host) as Array<BaseMediationManager?>)[type.ordinal] = manager
        return manager
    }

    /** Loads and shows one ad of the type; returns the callbacks heard. */
    fun loadAndShow(type: AdType): List<String> {
        val manager = manager(type)
        // Stops at whichever comes first: a loaded ad, or a non-empty error on the first agent. A
        // null agent or an empty error keeps the wait going.
        Looping.until { manager.isLoaded() || manager.agents[0]?.error?.isNotEmpty() == true }
        // The error becomes the single result, e.g. "not loaded: Empty ID", which the tests
        // compare as a whole list.
        if (!manager.isLoaded()) return listOf("not loaded: " + manager.agents[0]?.error)
        if (type == AdType.Banner) {
            // Banners report through the view's listener, not host.show. The view is set as
            // content, and the wait needs both the shown callback and an ad view added inside it.
            val view = CASBannerView(activity, host, AdPosition.BottomCenter)
            view.listener = callback
            activity.setContentView(view)
            Looping.until { "shown" in events && view.childCount > 0 }
            return events
        }
        host.show(type, callback)
        // The wait also ends on any "failed ..." entry, so a failed show returns its message
        // instead of waiting for closed.
        Looping.until { "closed" in events || events.any { it.startsWith("failed") } }
        return events
    }
}
