/*
 * Builds and owns the ad managers for one manager id, and routes every public call by ad type to
 * them. Construction does its setup in order: it stores the application context and preferences,
 * loads the network settings, makes a manager for each of the three types and enables those whose
 * bit is set, then reports the outcome to the listener on the main thread. Enabling, disabling and
 * manual loads are posted to the background thread of CASHandler. Status listeners are told on the
 * main thread.
 */
package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The manager that CAS.initialize makes: one waterfall manager for each enabled ad type, over the
 * networks of the settings that ship with the app (res/raw/cas_settings.json), or over every
 * known network with their demo ids in demo mode.
 */
class AdsController(
    context: Context,
    private val managerID: String,
    private val enabledAdTypes: Int,
    val settings: AdsSettingsImpl,
    val isDemoAdMode: Boolean,
    listener: OnInitializationListener?
) : BannerAwareManager {
    private val onAdLoadEvent = CASEvent<AdLoadCallback>()
    private val onStatusChanged = CASEvent<AdStatusListener>()
    val pausedFlag = AtomicBoolean(false)
    private var bannerSize = AdSize.getDefault()
    private val settingsData: SettingsData?
    private val managers = arrayOfNulls<BaseMediationManager>(3)

    init {
        val appContext = context.applicationContext
        // Set first so that network checks use this context; until it is set,
        // CASHandler.isNetworkConnected reports true.
        CASHandler.context = appContext
        // Backs getLastActiveMediation.
        AppStorage.preferences = appContext.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)
        var error: String? = null
        // A failure while reading settings becomes the error message rather than being thrown.
        settingsData = try {
            if (isDemoAdMode) demoSettings() else readSettings(appContext)
        } catch (e: Throwable) {
            error = "Settings not loaded: ${e.message ?: e}"
            null
        }
        // Without settings no manager is made, so every per-type call below finds null and either
        // does nothing or fails its callback.
        if (settingsData != null) {
            NetworkRegistry.register(settingsData.providers, settings, isDemoAdMode)
            // The spread copies the providers into an array of nullable entries, the type the
            // managers take.
            val all: Array<MediationInfoData?> = arrayOf(*settingsData.providers)
            for (type in arrayOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded)) {
                val order = settingsData.order(type)
                // Managers are made for all three types, enabled or not, so setEnabled can turn
                // one on later.
                managers[type.ordinal] =
                    if (type == AdType.Banner) BannerManager(order, all, this, settings)
                    else FullscreenManager(type, order, all, this, settings)
                // Each type has bit 1 shl ordinal: Banner 1, Interstitial 2, Rewarded 4. For
                // example, 5 enables Banner and Rewarded only.
                if (enabledAdTypes and (1 shl type.ordinal) != 0) managers[type.ordinal]!!.enable()
            }
        } else {
            Log.e("CAS", error!!)
        }
        // Success means no error was recorded.
        if (listener != null) CASHandler.main { listener.onInitialization(error == null, error) }
    }

    private fun readSettings(context: Context): SettingsData {
        val id = context.resources.getIdentifier("cas_settings", "raw", context.packageName)
        // getIdentifier returns 0 when the raw resource is absent, and the exception becomes the
        // initialization error.
        if (id == 0) throw Exception("res/raw/cas_settings.json is missing")
        val text = context.resources.openRawResource(id).bufferedReader().use { it.readText() }
        return Gson().fromJson(text, SettingsData::class.java)
    }

    /**
     * Every network the library knows, each as settings "DEMO" so that the adapters use their
     * demo ids, in the same order for each ad type.
     */
    private fun demoSettings(): SettingsData {
        // The order array is the identity, so each name's position here is its place in every
        // waterfall and AdMob comes first.
        val nets = arrayOf(
            "AdMob", "AppLovin", "AdColony", "AdManager", "Chartboost", "InMobi", "IronSource",
            "Kidoz", "StartApp", "SuperAwesome", "Unity", "Vungle"
        )
        val providers = Array(nets.size) { MediationInfoData(nets[it], settings = MediationInfoData.demoId) }
        val order = IntArray(nets.size) { it }
        return SettingsData(providers, order, order, order)
    }

    internal fun currentSettingsData(): SettingsData? = settingsData

    /**
     * None has no manager. The other three ordinals, 0 to 2, index the array, and a slot stays
     * null when settings failed.
     */
    private fun manager(type: AdType): BaseMediationManager? =
        if (type == AdType.None) null else managers[type.ordinal]

    override fun getManagerID(): String = managerID

    override fun getOnAdLoadEvent(): CASEvent<AdLoadCallback> = onAdLoadEvent

    override fun getOnStatusChanged(): CASEvent<AdStatusListener> = onStatusChanged

    override fun getEnabledAdTypes(): Int = enabledAdTypes

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val manager = manager(type) ?: return
        // Posted to the background thread, so isEnabled may still give the old value just after
        // this returns.
        CASHandler.post { if (enabled) manager.enable() else manager.disable() }
    }

    override fun isEnabled(type: AdType): Boolean = manager(type)?.isEnabled() == true

    override fun isAdReady(type: AdType): Boolean = manager(type)?.isLoaded() == true

    override fun getBannerSize(): AdSize = bannerSize

    override fun setBannerSize(size: AdSize) {
        // Banner agents read this through the host as their requested size. At the next show, a
        // cached, hidden ad requested at another size is disposed.
        bannerSize = size
    }

    /**
     * The key has the type name appended, for example lastadsinfoshowmediationRewarded; the result
     * is null while the preferences or the value are absent.
     */
    override fun getLastActiveMediation(type: AdType): String? =
        AppStorage.preferences?.getString("lastadsinfoshowmediation${type.name}", null)

    /**
     * Empty when the type has no manager.
     */
    override fun getMediationOrder(type: AdType): List<MediationInfo> =
        manager(type)?.providerInfos ?: emptyList()

    override fun getMediationStatus(type: AdType): List<AdStatusHandler?> =
        manager(type)?.adStatusHandlers ?: emptyList()

    override fun loadInterstitial() {
        // Runs on the background thread; a type without a manager is ignored.
        manager(AdType.Interstitial)?.let { CASHandler.post { it.startManualLoad() } }
    }

    override fun loadRewardedVideo() {
        manager(AdType.Rewarded)?.let { CASHandler.post { it.startManualLoad() } }
    }

    internal fun loadNextBanner() {
        // Reached through CASBannerView.loadNextAd.
        manager(AdType.Banner)?.let { CASHandler.post { it.startManualLoad() } }
    }

    override fun show(type: AdType, callback: AdCallback?) {
        val manager = manager(type)
        // Only None or failed settings lead here. A disabled but existing manager reports its own
        // failure from attachCallback, as it does for an ad already on screen or for no fill.
        if (manager == null) {
            CASHandler.main { callback?.onShowFailed("Manager is disabled") }
            return
        }
        manager.attachCallback(callback)
    }

    override fun hideBanner() {
        (manager(AdType.Banner) as? BannerManager)?.hide()
    }

    /**
     * Without a banner manager, each call returns a new false flag, so setting it changes nothing.
     */
    override val refreshPending: AtomicBoolean
        get() = (manager(AdType.Banner) as? BannerManager)?.refreshPending ?: AtomicBoolean(false)

    /**
     * A fullscreen manager holds a non-negative index from the start of a show until the ad closes
     * or fails.
     */
    internal fun isFullscreenAdVisible(): Boolean =
        (manager(AdType.Interstitial)?.currentIndex?.get() ?: -1) > -1 ||
                (manager(AdType.Rewarded)?.currentIndex?.get() ?: -1) > -1

    /** Tells the status listeners, on the main thread. */
    internal fun onAgentChanged(agent: MediationAgent) {
        // With no listeners nothing is posted.
        if (onStatusChanged.root == null) return
        CASHandler.main {
            var node = onStatusChanged.root
            while (node != null) {
                // Read before the call so that a listener may remove itself; a listener that
                // throws is logged and the rest still run.
                val next = node.next
                try {
                    node.value.onAdStatusChanged(agent)
                } catch (t: Throwable) {
                    onStatusChanged.handlerException(t)
                }
                node = next
            }
        }
    }

    internal fun onAgentCreated(agent: MediationAgent) {
        // Logged only while debug logging is on.
        if (InternalLogger.isDebugEnabled()) Log.d("CAS", "${agent.adType.name} agent created: ${agent.identifier}")
    }
}
