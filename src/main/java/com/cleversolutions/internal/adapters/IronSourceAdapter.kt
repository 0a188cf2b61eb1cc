/*
 * Connects IronSource demand-only interstitial and rewarded ads, plus one regular banner, to the
 * mediation framework's agent model. The adapter registers itself as the single demand-only
 * listener and uses each callback's instanceId to find the matching agent in interstitialAgents or
 * rewardedAgents. initMain has to run first, because it stores the wrapper that initBanner
 * dereferences and it applies privacy and debug settings before the SDK starts. After that,
 * settings changes arrive through the OptionsListener methods, and activity resume and pause
 * events are forwarded to IronSource.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * One instance serves as the provider, the options listener, the demand-only callback target for
 * both formats, the lifecycle callback and the log listener, so all SDK events go through these
 * overrides.
 */
class IronSourceAdapter : MediationProvider, AdsSettings.OptionsListener,
    ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener,
    Application.ActivityLifecycleCallbacks, LogListener {

    /**
     * Keyed by the instance id read in initInterstitial, the same string IronSource passes back as
     * instanceId in each callback.
     */
    private val interstitialAgents = mutableMapOf<String, InterstitialAgent>()
    private val rewardedAgents = mutableMapOf<String, RewardedAgent>()
    /**
     * Assigned only in initMain; initBanner uses wrapper!! and throws if initMain has not run yet.
     */
    private var wrapper: MediationWrapper? = null
    /**
     * Allows a single banner; a second initBanner call throws while this is non-null.
     */
    private var bannerAgent: BannerAgent? = null

    override fun isEarlyInit(): Boolean = false
    override fun getRequiredVersion(): String = "7.0.1.1"
    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
        // An appID already present on the wrapper is kept, and the setting is read only when it is
        // empty.
        if (wrapper.appID.isEmpty())
            wrapper.appID = info.getString("appId", "YOUR_IRONSOURCE_APP_KEY", "")
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        // With no App ID, the failure is reported and none of the listeners or callbacks are
        // registered.
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "Empty App ID")
        } else {
            val activity = CASWeakActivity.get()
            activity.application.registerActivityLifecycleCallbacks(this)
            IronSource.setISDemandOnlyInterstitialListener(this)
            IronSource.setISDemandOnlyRewardedVideoListener(this)

            // The current debug, CCPA and GDPR values are pushed before initISDemandOnly so the
            // SDK starts with them.
            onDebugModeChanged(wrapper.settings.debugMode)
            onCCPAStateChanged(wrapper.settings.doNotSell)
            onGDPRStateChanged(wrapper.settings.consent)

            IronSource.initISDemandOnly(
                activity, wrapper.appID,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.REWARDED_VIDEO
            )

            // Subscribing after init means later option changes reach the on...Changed overrides
            // below.
            wrapper.settings.optionChangedEvent.add(this)
            wrapper.onInitializeDelayed()
        }
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {}

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        // A null value means the option is unset, so no metadata is sent; otherwise the flag is
        // written as the string "true" or "false".
        if (doNotSell != null)
            IronSource.setMetaData("do_not_sell", if (doNotSell) "true" else "false")
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
        if (consent != null)
            IronSource.setConsent(consent)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        IronSource.setAdaptersDebug(debug)
        // The log listener is attached only when debug is true; this method never removes it.
        if (debug)
            IronSource.setLogListener(this)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun initRewarded(info: MediationInfo): MediationAgent? {
        // This id is both the map key and the argument to every SDK load, show and ready call,
        // which lets callbacks be routed back to this agent.
        val rewardedId = info.getString("reward_Id", "0", null)
        // Throwing on a duplicate keeps one agent per id, because a second agent with the same id
        // could not be told apart in callbacks.
        if (rewardedAgents.containsKey(rewardedId))
            throw Exception("ID $rewardedId already exist")
        return RewardedAgent(rewardedId).also { rewardedAgents[rewardedId] = it }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent? {
        val interstitialId = info.getString("inter_Id", "0", null)
        if (interstitialAgents.containsKey(interstitialId))
            throw Exception("ID $interstitialId already exist")
        return InterstitialAgent(interstitialId).also { interstitialAgents[interstitialId] = it }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        if (bannerAgent != null) throw Exception("Already exist")
        val placementId = info.getString("banner_Placement", "", "")
        val activity = CASWeakActivity.get()
        // Banners use the regular IronSource.init with the BANNER unit, separate from the
        // demand-only init in initMain.
        IronSource.init(activity, wrapper!!.appID, IronSource.AD_UNIT.BANNER)
        return BannerAgent(placementId).also { bannerAgent = it }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        try {
            // Activities whose class name starts with com.ironsource.sdk. are skipped, and any
            // exception is logged rather than rethrown, so the host app's lifecycle is not
            // interrupted.
            if (!activity.localClassName.startsWith("com.ironsource.sdk."))
                IronSource.onResume(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "Catched ".plus("IronSource"), e)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            if (!activity.localClassName.startsWith("com.ironsource.sdk."))
                IronSource.onPause(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "Catched ".plus("IronSource"), e)
        }
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * The agent only issues SDK calls; its load, show and click events come from the outer
     * adapter's onRewardedVideo callbacks.
     */
    private class RewardedAgent constructor(
        private val rewardedId: String
    ) : MediationAgent() {
        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun isAdReady(): Boolean {
            // The network check comes first, so checkAdReadyMainThread is not called while
            // offline.
            return CASHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return IronSource.isISDemandOnlyRewardedVideoAvailable(rewardedId)
        }

        override fun requestAd() {
            IronSource.loadISDemandOnlyRewardedVideo(rewardedId)
        }

        override fun showAd() {
            IronSource.showISDemandOnlyRewardedVideo(rewardedId)
        }
    }

    override fun onRewardedVideoAdRewarded(instanceId: String) {
        // Callbacks carrying an id that no agent was created for are ignored through the safe
        // call.
        rewardedAgents[instanceId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
        rewardedAgents[instanceId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdClosed(instanceId: String) {
        rewardedAgents[instanceId]?.onAdClosed()
    }

    override fun onRewardedVideoAdOpened(instanceId: String) {
        rewardedAgents[instanceId]?.onAdShown()
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String, error: IronSourceError?) {
        // Load failures go through dispatchLoadError, which picks the failure message and optional
        // delay from the error code.
        rewardedAgents[instanceId]?.run { dispatchLoadError(this, error) }
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String, error: IronSourceError?) {
        // A show failure is logged as a warning and then reported as a close, not as a separate
        // show-error event.
        rewardedAgents[instanceId]?.run {
            warning("Show Failed ${error?.errorMessage}")
            onAdClosed()
        }
    }

    override fun onRewardedVideoAdClicked(instanceId: String) {
        rewardedAgents[instanceId]?.onAdClicked()
    }

    /**
     * Mirrors RewardedAgent, using the interstitial demand-only calls; its events come from the
     * onInterstitial callbacks below.
     */
    private class InterstitialAgent constructor(
        private val interstitialId: String
    ) : MediationAgent() {

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun isAdReady(): Boolean {
            return CASHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return IronSource.isISDemandOnlyInterstitialReady(interstitialId)
        }

        override fun requestAd() {
            IronSource.loadISDemandOnlyInterstitial(interstitialId)
        }

        override fun showAd() {
            IronSource.showISDemandOnlyInterstitial(interstitialId)
        }
    }

    override fun onInterstitialAdReady(instanceId: String) {
        interstitialAgents[instanceId]?.onAdLoaded()
    }

    override fun onInterstitialAdLoadFailed(instanceId: String, error: IronSourceError?) {
        interstitialAgents[instanceId]?.run { dispatchLoadError(this, error) }
    }

    override fun onInterstitialAdOpened(instanceId: String) {
        interstitialAgents[instanceId]?.onAdShown()
    }

    override fun onInterstitialAdClosed(instanceId: String) {
        interstitialAgents[instanceId]?.onAdClosed()
    }

    /**
     * Handled like the rewarded case: a warning followed by onAdClosed.
     */
    override fun onInterstitialAdShowFailed(instanceId: String, error: IronSourceError?) {
        interstitialAgents[instanceId]?.run {
            warning("Show Failed ${error?.errorMessage}")
            onAdClosed()
        }
    }

    override fun onInterstitialAdClicked(instanceId: String) {
        interstitialAgents[instanceId]?.onAdClicked()
    }

    override fun onLog(tag: IronSourceLogger.IronSourceTag?, message: String?, level: Int) {
        // Only non-null messages are forwarded to the wrapper log; the tag and level are dropped.
        if (message != null) wrapper?.log(message)
    }

    // Maps IronSource error codes to load failures with a retry delay
    private fun dispatchLoadError(
        agent: MediationAgent,
        e: IronSourceError?
    ) {
        // A null error gives a null errorCode and falls to the else branch with a null message.
        // For example, code 527 passes errorMessage with 120f, code 600 passes it with 10f, and
        // 1004 reports "No Fill".
        when (e?.errorCode) {
            509, 510, 606, 610, 1004 -> agent.onAdFailedToLoad("No Fill")
            527, 506 -> agent.onAdFailedToLoad(e?.errorMessage, 120f)
            520 -> agent.onAdFailedToLoad("No Internet")
            600 -> agent.onAdFailedToLoad(e?.errorMessage, 10f)
            else -> agent.onAdFailedToLoad(e?.errorMessage)
        }
    }

    /**
     * Declared inner so that onBannerAdLoadFailed can call the outer dispatchLoadError.
     */
    private inner class BannerAgent(private val placementId: String)
        : MediationBannerAgent(), BannerListener {
        private var layout: IronSourceBannerLayout? = null

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun requestAd() {
            // If an ad is already ready, onAdLoaded is reported again and no new request is sent.
            if (isAdReady()) {
                onAdLoaded(); return
            }
            val size = size
            // Only three AdSize values have an IronSource equivalent; any other size reports
            // onAdWrongSize and returns before the existing layout is touched.
            val iSize = when (size) {
                AdSize.BANNER -> ISBannerSize.BANNER
                AdSize.LEADERBOARD -> ISBannerSize.LARGE
                AdSize.MEDIUM_RECTANGLE -> ISBannerSize.RECTANGLE
                else -> {
                    onAdWrongSize(); return
                }
            }
            // The previous layout is destroyed before a new one is created; a failure there is
            // logged so the new request still goes ahead.
            if (view != null) {
                try {
                    IronSource.destroyBanner(view);
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched ".plus("IronSource banner destroy previous"), e)
                }
            }
            // loadedSize records the size actually requested, set before the asynchronous load
            // starts.
            loadedSize = size
            val newLayout = IronSource.createBanner(CASWeakActivity.get(), iSize)
            newLayout.setBannerListener(this)
            // view still returns the old layout at this point, so detachView acts on it before
            // layout is replaced by the new one.
            detachView()
            layout = newLayout
            IronSource.loadBanner(newLayout, placementId)
            // The base requestAd runs only after loadBanner has been called on the new layout.
            super.requestAd()
        }

        override val view: IronSourceBannerLayout? get() = layout

        /**
         * The base disposal runs first; then the layout is destroyed and cleared, so view returns
         * null afterwards and a later requestAd skips destroyBanner.
         */
        override fun disposeAd() {
            super.disposeAd()
            if (view != null) {
                destroyMainThread(view)
                IronSource.destroyBanner(view)
                layout = null
            }
        }

        /**
         * Screen-presented, screen-dismissed and left-application events are only logged, not
         * turned into agent events.
         */
        override fun onBannerAdScreenPresented() = log("ScreenPresented")

        override fun onBannerAdScreenDismissed() = log("ScreenDismissed")

        override fun onBannerAdLoadFailed(e: IronSourceError?) {
            // Banner load errors share the same code-to-message mapping as the interstitial and
            // rewarded formats.
            dispatchLoadError(this, e)
        }

        override fun onBannerAdClicked() = onAdClicked()

        override fun onBannerAdLoaded() = onAdLoaded()

        override fun onBannerAdLeftApplication() = log("AdLeftApplication")
    }
}
