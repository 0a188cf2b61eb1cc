/*
 * Connects the Unity Ads SDK to the mediation framework. UnityAdsProvider writes consent metadata,
 * registers itself as the SDK's global listener and passes SDK callbacks to per-placement agents.
 * Interstitial and rewarded agents enter the shared agents map when a load starts. The provider's
 * callbacks take them out again on no-fill, disabled placement, init error or finish, and
 * activeAgent tracks the one being shown. Banners stay out of the map and listen to their own
 * BannerView. initMain must run first, because canLoadAgent and initializeSdk depend on the
 * wrapper it stores; the SDK itself is initialized only on the first load.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.FinishState
import com.unity3d.ads.UnityAds.PlacementState
import com.unity3d.ads.UnityAds.UnityAdsError
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.SdkProperties
import java.util.concurrent.Callable

class UnityAdsProvider : MediationProvider, IUnityAdsExtendedListener, Callable<Unit>,
    AdsSettings.OptionsListener {

    /**
     * Maps each placement id to the agent loading it, so there is at most one agent per placement.
     * It is changed in startLoad and inside CASHandler.post blocks.
     */
    private val agents = HashMap<String, MediationAgent>()
    /**
     * Set by showAd and cleared in onUnityAdsFinish. Start and click callbacks reach it only when
     * their placement id matches.
     */
    private var activeAgent: UnityAdAgent? = null
    private var wrapper: MediationWrapper? = null

    override fun getVersionAndVerify(): String = SdkProperties.getVersionName()

    override fun getRequiredVersion(): String = "3.4.8"

    override fun isEarlyInit() = false

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        // With no game ID the provider never registers as a listener, so no SDK callbacks reach
        // any agent.
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "Game ID Not Found")
            return
        }
        if (!UnityAds.isSupported()) {
            wrapper.onInitialized(false, "Not supported for API")
            return
        }
        // A null value means the setting is unset, and its key is not written. doNotSell is
        // inverted: doNotSell = true writes privacy.consent = false.
        val consent = wrapper.settings.consent
        val doNotSell = wrapper.settings.doNotSell
        val metaData = MetaData(CASWeakActivity.instance!!.context)
        if (consent != null) {
            metaData["gdpr.consent"] = consent
        }
        if (doNotSell != null) {
            metaData["privacy.consent"] = !doNotSell
        }
        metaData.commit()
        // Lets later debug, GDPR and CCPA changes reach the SDK through the on*Changed handlers
        // below.
        wrapper.settings.optionChangedEvent.add(this)
        onDebugModeChanged(wrapper.settings.debugMode)
        UnityAds.addListener(this)
        // Success is reported before UnityAds.initialize runs; that call happens lazily in
        // initializeSdk.
        wrapper.onInitialized(true)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        if (wrapper.appID.isEmpty()) {
            // Keeps an app ID that is already set, and otherwise reads one from the mediation
            // info.
            wrapper.appID = info.getString("GameID", "UNITY_GAME_ID", "")
        }
    }

    /**
     * Implements Callable so that canLoadAgent can hand this provider to CASHandler.awaitMain and
     * run initialization on the main thread.
     */
    override fun call() {
        initializeSdk()
    }

    fun initializeSdk() {
        // Makes repeated calls no-ops once the SDK reports that it is initialized. If initMain
        // never stored a wrapper, nothing is initialized.
        if (UnityAds.isInitialized()) return
        val activity = CASWeakActivity.get()
        wrapper?.let {
            it.log("Initialize Unity Ads")
            UnityAds.initialize(activity, it.appID, it.isDemoAdMode, true)
        }
    }

    override fun onUnityAdsReady(placementId: String?) {
        // Only UnityAdAgent entries are notified, and the agent stays in the map after it loads.
        CASHandler.post {
            val agent = placementId?.let { agents[it] }
            if (agent is UnityAdAgent) agent.onAdLoaded()
        }
    }

    override fun onUnityAdsError(error: UnityAdsError?, message: String?) {
        // Init failures fail every loading agent with retry -1f. Invalid arguments and ad blockers
        // retry after 300f. For example, AD_BLOCKER_DETECTED with message "x" gives each agent
        // "AD_BLOCKER_DETECTED x" and 300f. Any other error counts as a show failure of
        // activeAgent.
        when (error) {
            UnityAdsError.NOT_INITIALIZED,
            UnityAdsError.INITIALIZE_FAILED,
            UnityAdsError.INIT_SANITY_CHECK_FAIL
            -> {
                failAllAgents("$error $message", -1f)
            }
            UnityAdsError.INVALID_ARGUMENT,
            UnityAdsError.AD_BLOCKER_DETECTED
            -> {
                failAllAgents("$error $message", 300f)
            }
            else -> {
                // activeAgent is not cleared here.
                activeAgent?.showFailed("$error $message", 0L)
            }
        }
    }

    private fun failAllAgents(message: String, retryIn: Float) {
        // The map is cleared even when an agent throws. Agents after the throwing one are dropped
        // without being notified.
        CASHandler.post {
            try {
                for (agent in agents.values) {
                    agent.onAdFailedToLoad(message, retryIn)
                }
            } catch (error: Throwable) {
                wrapper?.warning("onUnityAdsError throw: ${error.localizedMessage}")
            }
            agents.clear()
        }
    }

    override fun onUnityAdsStart(placementId: String?) {
        // Callbacks for any other placement are ignored.
        if (activeAgent?.placementId == placementId) {
            activeAgent?.onAdShown()
        }
    }

    override fun onUnityAdsFinish(placementId: String?, finishState: FinishState?) {
        val activeAgent = activeAgent ?: return
        // Cleared at once, before the posted block runs, so a later showAd sets a fresh agent.
        this.activeAgent = null
        CASHandler.post {
            agents.remove(activeAgent.placementId)
            when (finishState) {
                FinishState.COMPLETED -> activeAgent.onAdCompleted()
                // An ERROR finish skips onAdClosed. COMPLETED reports completion and then closes,
                // and any other state just closes.
                FinishState.ERROR -> return@post
                else -> {}
            }
            activeAgent.onAdClosed()
        }
    }

    override fun onUnityAdsClick(placementId: String?) {
        if (activeAgent?.placementId == placementId) {
            activeAgent?.onAdClicked()
        }
    }

    override fun onUnityAdsPlacementStateChanged(
        placementId: String,
        oldState: PlacementState,
        newState: PlacementState
    ) {
        // Only NO_FILL and DISABLED end a load. Other state changes leave the agent waiting for
        // onUnityAdsReady.
        CASHandler.post {
            val agent = agents[placementId] ?: return@post
            if (newState == PlacementState.NO_FILL) {
                agents.remove(placementId)
                agent.onAdFailedToLoad("No Fill")
            } else if (newState == PlacementState.DISABLED) {
                agents.remove(placementId)
                agent.onAdFailedToLoad("Disabled placement", 300f)
            }
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // "banner", "video" and "rewardedVideo" are the fallback placement ids when the info has
        // no value.
        return UnityBannerAgent(info.getString("banner_PlacementID", "banner", null), this)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityAdAgent(info.getString("inter_PlacementID", "video", null), this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityAdAgent(info.getString("reward_PlacementID", "rewardedVideo", null), this)
    }

    private fun canLoadAgent(agent: MediationAgent): Boolean {
        // Check if already initialized
        if (UnityAds.isInitialized()) return true
        // Returns true once initialization has been awaited on the main thread, with a limit of
        // 30. It does not check that the SDK finished initializing.
        if (wrapper == null) {
            // Wrapper is null
            agent.onAdFailedToLoad("CAS wrapper not found")
            return false
        }
        // Run initialization on the main thread and wait for it
        CASHandler.awaitMain(30, this)
        return true
    }

    private fun startLoad(agent: UnityAdAgent) {
        val placementId = agent.placementId
        // On a duplicate load, the new agent fails and the existing map entry is removed too, so
        // the earlier agent stops receiving map-routed callbacks.
        if (agents.containsKey(placementId)) {
            // Agent already loading
            agent.onAdFailedToLoad("An ad is already loading")
            agents.remove(placementId)
            return
        }
        if (canLoadAgent(agent)) {
            agents[placementId] = agent
            // Runs the agent's invoke, and so UnityAds.load, on the main thread.
            CASHandler.main(0L, agent)
        }
    }

    override fun onDebugModeChanged(isDebugMode: Boolean) {
        UnityAds.setDebugMode(isDebugMode)
    }

    override fun onMuteAdSoundsChanged(isMute: Boolean) {
    }

    override fun onTaggedForChildrenChanged(isChildren: Boolean?) {
    }

    override fun onGDPRStateChanged(isGDPR: Boolean?) {
        // A null means the state is unknown, and the metadata is left unchanged;
        // onCCPAStateChanged works the same way.
        if (isGDPR == null) return
        val metaData = MetaData(CASWeakActivity.instance!!.context)
        metaData["gdpr.consent"] = isGDPR
        metaData.commit()
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        if (doNotSell == null) return
        val metaData = MetaData(CASWeakActivity.instance!!.context)
        metaData["privacy.consent"] = !doNotSell
        metaData.commit()
    }

    private class UnityBannerAgent(
        private val placementId: String,
        private val provider: UnityAdsProvider
    ) : MediationBannerAgent(), BannerView.IListener {

        override var view: BannerView? = null

        override fun getVersionInfo(): String = SdkProperties.getVersionName()

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view?.destroy()
            view = null
        }

        override fun requestAd() {
            // A ready ad is reported again without a new SDK request.
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            if (!provider.canLoadAgent(this)) return
            var bannerView = view
            // The existing BannerView is reused unless the requested size changed. A change
            // disposes the old view and records the new loadedSize before the replacement is
            // built.
            if (bannerView == null || size != loadedSize) {
                disposeAd()
                loadedSize = size
                bannerView = BannerView(
                    CASWeakActivity.get(), placementId,
                    UnityBannerSize(loadedSize.width, loadedSize.height)
                )
                view = bannerView
            }
            // The listener is reassigned on each request so load callbacks reach this agent.
            bannerView.listener = this
            bannerView.load()
            super.requestAd()
        }

        override fun onBannerLoaded(view: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?) {
            // NO_FILL uses the default retry. Other errors retry after 120f with the code name and
            // message, for example "NETWORK_ERROR: msg".
            if (info?.errorCode == BannerErrorCode.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad("${info?.errorCode?.name}: ${info?.errorMessage}", 120f)
            }
        }

        override fun onBannerClick(view: BannerView?) {
            onAdClicked()
        }

        override fun onBannerLeftApplication(view: BannerView?) {
        }
    }

    /**
     * Serves both interstitial and rewarded ads. Implementing () -> Unit lets CASHandler.main run
     * the placement load.
     */
    private class UnityAdAgent(
        val placementId: String,
        private val provider: UnityAdsProvider
    ) : MediationAgent(), () -> Unit {

        override fun isAdReady(): Boolean {
            return checkAdReadyMainThread()
        }

        override fun getVersionInfo(): String = SdkProperties.getVersionName()

        override fun requestAd() {
            // Loading goes through the provider so the agent is registered for placement callbacks
            // first.
            provider.startLoad(this)
        }

        override fun invoke() = loadPlacement()

        override fun isAdReadyMainThread(): Boolean = UnityAds.isReady(placementId)

        private fun loadPlacement() {
            UnityAds.load(placementId)
        }

        override fun showAd() {
            val activity = CASWeakActivity.get()
            // Throws before activeAgent is set, so a failed show leaves no stale active agent.
            if (activity.isFinishing) throw Exception("Target activity is finishing")
            // Set before show so the start, click and finish callbacks can find this agent.
            provider.activeAgent = this
            UnityAds.show(activity, placementId)
        }
    }
}
