/*
 * Exercises CASBridge as an engine plug-in would call it: ad types and positions go in as integer
 * ordinals, and status comes out as JSON strings. One test runs the full cycle from a settings
 * JSON: loading, showing with and without listeners, the banner added to the activity, ignoring,
 * disabling and freeing. The other test feeds unreadable JSON and unknown ids, then checks the
 * defaults used and the messages logged under tag CAS.
 */
package com.cleversolutions.ads.platforms

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.Looping
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.CASTest
import com.cleversolutions.internal.NetworkRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The bridge as an engine plug-in drives it, over the app's settings (AdMob, then Unity).
 */
@RunWith(RobolectricTestRunner::class)
class CASBridgeTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val interstitial = AdType.Interstitial.ordinal

    @Before
    fun newProcess() = NetworkRegistry.networkMap.clear()

    @After
    fun settle() = Looping.settle()

    /**
     * True when any message under tag CAS contains the text; the bad-input checks use it.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS").any { text in it.msg }

    @Test
    fun pluginCallsLoadShowAndReport() {
        // trimMargin strips the leading | so the two source lines form one JSON object, and
        // bPosition 1 is the BottomCenter ordinal.
        val bridge = CASBridge(activity, """{"appID":"bridge.test","pluginName":"Unity","pluginVersion":"2020.3",
            |"bPosition":1,"bSizeW":728,"bSizeH":90}""".trimMargin())
        assertEquals("Unity", CAS.settings.pluginPlatformName)
        assertEquals(AdPosition.BottomCenter.ordinal, bridge.getBannerPositionId())
        assertEquals(728 to 90, bridge.getBannerWidth() to bridge.getBannerHeight())

        val events = CASTest.Events()
        val statuses = ArrayList<String>()
        bridge.addAdLoadListener(events)
        bridge.addStatusChangedListener(object : CASBridgeStatusListener {
            // The listener can be called on the library's thread, so the list is locked on both
            // the writing and the reading side.
            override fun onAdStatusChanged(json: String) { synchronized(statuses) { statuses.add(json) } }
        })
        bridge.loadAd(interstitial)
        // Only the interstitial was asked for, yet the wait also covers rewarded, which loads
        // without a call.
        Looping.until { bridge.isAdReady(interstitial) && bridge.isAdReady(AdType.Rewarded.ordinal) }
        assertTrue(bridge.isEnabled(interstitial))
        assertEquals("""{"infos":[{"name":"AdMob"},{"name":"Unity"}]}""", bridge.getMediationOrder(interstitial))
        assertTrue(bridge.getMediationStatus(interstitial), bridge.getMediationStatus(interstitial).startsWith(
            """{"infos":[{"type":1,"name":"AdMob","state":3,"ready":1,"error":"","version":"19.4.0"},{"type":1,"name":""}"""))
        // At least one status change for the first agent reached the listener as JSON.
        assertTrue(synchronized(statuses) { statuses.any { it.startsWith("""{"type":1,"name":"AdMob"""") } })

        // no listeners yet: the ad shows all the same, and the next one loads after its close
        events.log.clear()
        bridge.showAd(interstitial)
        Looping.until { "loaded Interstitial" in events.log }
        bridge.show(interstitial, events)
        Looping.until { "closed" in events.log }
        events.log.clear()
        // With the callback in the third slot, the rewarded show reports shown, complete and
        // closed to it.
        bridge.setListeners(null, null, events)
        bridge.showAd(AdType.Rewarded.ordinal)
        Looping.until { "closed" in events.log }
        assertTrue(events.log.containsAll(listOf("shown AdMob", "complete", "closed")))
        assertEquals("AdMob", bridge.getLastActiveMediation(AdType.Rewarded.ordinal))

        // the banner view joins the activity once, then is shown and hidden
        events.log.clear()
        bridge.show(AdType.Banner.ordinal, events)
        Looping.until { "shown AdMob" in events.log }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The bridge added the banner as the last child of the content frame.
        val banner = content.getChildAt(content.childCount - 1) as CASBannerView
        bridge.hideBanner()
        Looping.until { banner.visibility == View.GONE }
        // showAd with the banner ordinal makes the same hidden view visible again.
        bridge.showAd(AdType.Banner.ordinal)
        Looping.until { banner.visibility == View.VISIBLE }

        bridge.toggleIgnoreModeFor(interstitial, "Unity")
        Looping.until { bridge.getMediationStatus(interstitial).contains(""""name":"Unity","state":9""") }
        bridge.enableAd(interstitial, false)
        Looping.until { !bridge.isEnabled(interstitial) }
        bridge.freeManager()
        // Freeing the manager empties the load-listener chain that the bridge filled.
        Looping.until { CAS.manager!!.onAdLoadEvent.root == null }
    }

    @Test
    fun badJsonAndUnknownIdsFallBackOrAreLogged() {
        val bridge = CASBridge(activity, "{not json")
        // Unreadable JSON leaves the bottom-center position and a 320 x 50 size.
        assertEquals(AdPosition.BottomCenter.ordinal, bridge.getBannerPositionId())
        assertEquals(320 to 50, bridge.getBannerWidth() to bridge.getBannerHeight())

        // Ordinal 7 matches no ad type, so the call returns false and logs a message instead of
        // throwing.
        assertFalse(bridge.isAdReady(7))
        assertTrue(logged("CASBridge.isAdReade skipped. Not found AdType by index 7."))
        bridge.setBannerPositionId(99)
        assertTrue(logged("unknown id: 99"))
        // The unknown id is logged and the old position is kept.
        assertEquals(AdPosition.BottomCenter.ordinal, bridge.getBannerPositionId())

        val manager = CAS.manager!!
        // setBannerSize maps dimensions to presets: 1 x 1 gives the smart banner, -1 or 0 gives
        // the adaptive one, 1000 x 1000 gives the default, and 300 x 250 through refreshBannerView
        // gives the medium rectangle.
        bridge.setBannerSize(1, 1)
        assertEquals(AdSize.getSmartBanner(activity), manager.bannerSize)
        bridge.setBannerSize(-1, -1)
        assertTrue(manager.bannerSize.isAdaptive)
        bridge.setBannerSize(0, 0)
        assertTrue(manager.bannerSize.isAdaptive)
        bridge.setBannerSizeId(4)
        assertEquals(AdSize.LEADERBOARD, manager.bannerSize)
        bridge.setBannerSize(1000, 1000)
        assertEquals(AdSize.getDefault(), manager.bannerSize)
        bridge.setBannerSizeId(9)
        assertTrue(logged("unknown id: 9"))
        bridge.refreshBannerView(AdPosition.TopLeft.ordinal, 300, 250)
        assertEquals(AdPosition.TopLeft.ordinal, bridge.getBannerPositionId())
        assertEquals(AdSize.MEDIUM_RECTANGLE, manager.bannerSize)
    }
}
