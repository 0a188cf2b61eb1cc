/*
 * Connects the Chartboost SDK to the mediation layer. The adapter is Chartboost's global delegate
 * and sends each location-keyed callback to the interstitial or rewarded agent registered for that
 * location in one of two maps. Banners use their own agent, which listens to its ChartboostBanner
 * directly. Calls must come in order: prepareSettings fills the app ID and signature, then
 * initMain applies privacy, framework and mediation settings and starts the SDK, and didInitialize
 * reports back to the wrapper. Later privacy and debug option changes arrive through the settings'
 * optionChangedEvent, which initMain subscribes to.
 */
package com.cleversolutions.internal.adapters

import android.os.Build
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Chartboost.CBFramework
import com.chartboost.sdk.Chartboost.CBMediation
import com.chartboost.sdk.ChartboostBanner
import com.chartboost.sdk.ChartboostBannerListener
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Events.ChartboostCacheError
import com.chartboost.sdk.Events.ChartboostCacheEvent
import com.chartboost.sdk.Events.ChartboostClickError
import com.chartboost.sdk.Events.ChartboostClickEvent
import com.chartboost.sdk.Events.ChartboostShowError
import com.chartboost.sdk.Events.ChartboostShowEvent
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError.CBImpressionError
import com.chartboost.sdk.Privacy.model.CCPA
import com.chartboost.sdk.Privacy.model.CCPA.CCPA_CONSENT
import com.chartboost.sdk.Privacy.model.GDPR
import com.chartboost.sdk.Privacy.model.GDPR.GDPR_CONSENT
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import java.util.concurrent.atomic.AtomicBoolean

class ChartboostAdapter : ChartboostDelegate(), MediationProvider, AdsSettings.OptionsListener {

    /**
     * Set in initMain only after the API-level check passes, so if initMain returned early,
     * didInitialize has no wrapper to report to.
     */
    private var wrapper: MediationWrapper? = null
    /**
     * Keyed by Chartboost location, and each delegate callback looks its agent up by the location
     * it receives. A callback for a location with no agent is ignored by the safe call. Entries
     * are never removed, so initInterstitial refuses a second agent for the same location.
     */
    private val interstitialAgents = LinkedHashMap<String, InternalChartboostInterstitial>()
    private val rewardedAgents = LinkedHashMap<String, InternalChartboostRewarded>()
    /**
     * Filled by prepareSettings together with wrapper.appID, and initMain fails if either one is
     * empty.
     */
    private var appSignature = ""

    override fun didCacheInterstitial(location: String) {
        interstitialAgents[location]?.onAdLoaded()
    }

    override fun didCacheRewardedVideo(location: String) {
        rewardedAgents[location]?.onAdLoaded()
    }

    override fun didClickInterstitial(location: String) {
        interstitialAgents[location]?.onAdClicked()
    }

    override fun didClickRewardedVideo(location: String) {
        rewardedAgents[location]?.onAdClicked()
    }

    override fun didCloseInterstitial(location: String) {
        interstitialAgents[location]?.onAdClosed()
    }

    override fun didCloseRewardedVideo(location: String) {
        rewardedAgents[location]?.onAdClosed()
    }

    override fun didCompleteInterstitial(location: String) {

    }

    /**
     * The reward amount is not passed on; only completion is reported.
     */
    override fun didCompleteRewardedVideo(location: String, reward: Int) {
        rewardedAgents[location]?.onAdCompleted()
    }

    /**
     * Dismiss is mapped to onAdClosed, the same as close.
     */
    override fun didDismissInterstitial(location: String) {
        interstitialAgents[location]?.onAdClosed()
    }

    override fun didDismissRewardedVideo(location: String) {
        rewardedAgents[location]?.onAdClosed()
    }

    override fun didDisplayInterstitial(location: String) {
        interstitialAgents[location]?.onAdShown()
    }

    override fun didDisplayRewardedVideo(location: String) {
        rewardedAgents[location]?.onAdShown()
    }

    override fun didFailToLoadInterstitial(
        location: String,
        error: CBImpressionError?
    ) {
        // NO_AD_FOUND becomes "No Fill", any other code passes its enum name, and a null error
        // passes null.
        interstitialAgents[location]?.onAdFailedToLoad(
            if (error == CBImpressionError.NO_AD_FOUND) "No Fill"
            else error?.name
        )
    }

    override fun didFailToLoadRewardedVideo(
        location: String,
        error: CBImpressionError?
    ) {
        rewardedAgents[location]?.onAdFailedToLoad(
            if (error == CBImpressionError.NO_AD_FOUND) "No Fill"
            else error?.name
        )
    }

    /**
     * Auto-caching is switched off again once startup completes, as well as in initMain, so ads
     * are fetched only through the agents' requestAd calls.
     */
    override fun didInitialize() {
        Chartboost.setAutoCacheAds(false)
        wrapper?.onInitializeDelayed()
    }

    override fun getVersionAndVerify(): String = Chartboost.getSDKVersion()

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Banner agents are not kept in a map, so several can share a location; each one gets
        // events through its own ChartboostBanner listener.
        return ChartboostBannerAgent(info.getString("BannerLoc", "Default", "Default"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // The agent is registered before it is returned so the delegate callbacks can reach it; a
        // location already in use throws instead of replacing the earlier agent.
        val placement = info.getString("InterLoc", "Default", "Default")
        if (interstitialAgents.containsKey(placement)) {
            throw Exception("Location $placement already exist")
        }
        val agent = InternalChartboostInterstitial(placement)
        interstitialAgents[placement] = agent
        return agent
    }

    override fun initMain(wrapper: MediationWrapper) {
        // Below API 21 the failure is reported and the wrapper is not stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            wrapper.onInitialized(false, "Not supported below LOLLIPOP")
            return
        }
        this.wrapper = wrapper
        // If prepareSettings found no app ID or signature, init fails here before any SDK call.
        if (wrapper.appID.isEmpty() || appSignature.isEmpty()) {
            wrapper.onInitialized(false, "App ID not found")
            return
        }

        val settings = wrapper.settings
        // Subscribing makes later consent, CCPA and debug changes call the handlers below; the
        // current values are applied right away, before the SDK starts.
        settings.optionChangedEvent.add(this)
        onGDPRStateChanged(settings.consent)
        onCCPAStateChanged(settings.doNotSell)

        // A framework is reported only when both a platform name and a version are set and the
        // name is "Unity"; other platforms set nothing.
        settings.pluginPlatformName?.let {
            settings.pluginPlatformVersion?.let { version ->
                if (it == "Unity") {
                    Chartboost.setFramework(CBFramework.CBFrameworkUnity, version)
                }
            }
        }

        // Needs a live CASWeakActivity instance, and the !! throws if there is none. The delegate
        // is set after start.
        Chartboost.startWithAppId(
            CASWeakActivity.instance!!.context, wrapper.appID, appSignature
        )
        Chartboost.setDelegate(this)
        Chartboost.setMediation(
            CBMediation.CBMediationOther,
            Chartboost.getSDKVersion(),
            CAS.getSDKVersion()
        )
        Chartboost.setAutoCacheAds(false)
        onDebugModeChanged(wrapper.settings.debugMode)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val placement = info.getString("RewardedLoc", "Default", "Default")
        if (rewardedAgents.containsKey(placement)) {
            throw Exception("Location $placement already exist")
        }
        val agent = InternalChartboostRewarded(placement)
        rewardedAgents[placement] = agent
        return agent
    }

    override fun isEarlyInit(): Boolean = true

    /**
     * Null clears the "us_privacy" entry, true maps to opt-out of sale, and false maps to opt-in.
     */
    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        val context = CASWeakActivity.instance!!.context
        if (doNotSell == null) {
            Chartboost.clearDataUseConsent(context, "us_privacy")
        } else {
            Chartboost.addDataUseConsent(context, CCPA(
                if (doNotSell) CCPA_CONSENT.OPT_OUT_SALE
                else CCPA_CONSENT.OPT_IN_SALE
            ))
        }
    }

    override fun onDebugModeChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(
            if (debug) CBLogging.Level.ALL
            else CBLogging.Level.NONE
        )
    }

    /**
     * Null clears the "gdpr" entry, true maps to behavioral, and false maps to non-behavioral.
     */
    override fun onGDPRStateChanged(consent: Boolean?) {
        val context = CASWeakActivity.instance!!.context
        if (consent == null) {
            Chartboost.clearDataUseConsent(context, "gdpr")
        } else {
            Chartboost.addDataUseConsent(context, GDPR(
                if (consent) GDPR_CONSENT.BEHAVIORAL
                else GDPR_CONSENT.NON_BEHAVIORAL
            ))
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {

    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {

    }

    /**
     * Values are read only while the app ID or the signature is still empty, and both are
     * overwritten together even if only one was missing.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        if (wrapper.appID.isEmpty() || appSignature.isEmpty()) {
            wrapper.appID =
                info.getString("AppID", "YOUR_CHARTBOOST_APP_ID", "")
            appSignature = info.getString(
                    "AppSignature", "YOUR_CHARTBOOST_APP_SIGNATURE", ""
                )
        }
    }

    override fun willDisplayInterstitial(location: String) {

    }

    override fun willDisplayVideo(location: String) {

    }

    override fun getRequiredVersion() = "8.1.0"

    /**
     * One agent per location; its load, show, click and close events come from the adapter's
     * delegate callbacks, not from a listener of its own.
     */
    private class InternalChartboostInterstitial(
        private val location: String
    ) : MediationAgent() {
        override fun isAdReady() = checkAdReadyMainThread()

        override fun isAdReadyMainThread() = Chartboost.hasInterstitial(location)

        override fun requestAd() {
            // If Chartboost already holds an ad for the location, success is reported at once;
            // otherwise the result arrives later through didCacheInterstitial or
            // didFailToLoadInterstitial.
            if (isAdReady()) onAdLoaded() else Chartboost.cacheInterstitial(location)
        }

        override fun showAd() {
            Chartboost.showInterstitial(location)
        }

        override fun getVersionInfo(): String {
            return Chartboost.getSDKVersion()
        }

    }

    /**
     * Same shape as the interstitial agent, backed by Chartboost's rewarded-video calls and
     * callbacks.
     */
    private class InternalChartboostRewarded(
        private val location: String
    ) : MediationAgent() {
        override fun isAdReady() = checkAdReadyMainThread()

        override fun isAdReadyMainThread() = Chartboost.hasRewardedVideo(location)

        override fun requestAd() {
            // If an ad is already held it is reported as loaded; otherwise the outcome comes back
            // through didCacheRewardedVideo or didFailToLoadRewardedVideo.
            if (isAdReady())
                onAdLoaded()
            else
                Chartboost.cacheRewardedVideo(location)
        }

        override fun showAd() {
            Chartboost.showRewardedVideo(location)
        }

        override fun getVersionInfo(): String {
            return Chartboost.getSDKVersion()
        }
    }

    /**
     * The agent is also a () -> Unit, so requestAd can post it to the main thread with
     * CASHandler.main, where invoke builds a fresh ChartboostBanner.
     */
    private class ChartboostBannerAgent(
        private val location: String
    ) : MediationBannerAgent(), ChartboostBannerListener, () -> Unit {

        /**
         * Becomes true at the first onAdCached for the current banner, and later cache callbacks
         * are dropped; onDestroyMainThread clears it so a new banner reports again.
         */
        private var cacheRequested = AtomicBoolean(false)

        override val view = FrameLayout(CASWeakActivity.instance!!.context)
        private var banner: ChartboostBanner? = null
        /**
         * Set by onAdLoaded and consumed by showAd, so banner.show() runs once per load.
         */
        private var showPending = false

        override fun getVersionInfo(): String {
            return Chartboost.getSDKVersion()
        }

        override fun isAdCached(): Boolean {
            // Reports cached only while a banner object exists, in addition to the base check.
            return banner != null && super.isAdCached()
        }

        override fun invoke() = createBanner()

        fun createBanner() {
            // Index 0, 1 and 2 select standard, leaderboard and medium. Any other index throws
            // before the try block, so the error reaches the caller instead of onAdFailedToLoad.
            val size = when (loadedSizeIndex) {
                0 -> BannerSize.STANDARD
                1 -> BannerSize.LEADERBOARD
                2 -> BannerSize.MEDIUM
                else -> throw Exception("Wrong size")
            }
            val context = CASWeakActivity.instance!!.context
            // Removing the old banner first keeps at most one banner inside view.
            destroyBanner()
            try {
                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                val banner = ChartboostBanner(context, location, size, this)
                this.banner = banner
                banner.setAutomaticallyRefreshesContent(false)
                view.addView(banner, layoutParams)
                banner.cache()
            } catch (throwable: Throwable) {
                destroyBanner()
                onAdFailedToLoad(throwable.localizedMessage)
            }
        }

        private fun destroyBanner() {
            // Teardown errors are only logged, so createBanner can go on building the replacement.
            try {
                val delBanner = banner
                if (delBanner != null) {
                    onDestroyMainThread(delBanner)
                    banner = null
                }
            } catch (throwable: Throwable) {
                Log.e("CAS", "Catched " + "Chartboost destroy", throwable)
            }
        }

        override fun disposeAd() {
            // Clearing the reference before base disposal makes isAdCached false from here on.
            destroyMainThread(banner)
            banner = null
            super.disposeAd()
        }

        override fun onDestroyMainThread(target: Any) {
            // Only a ChartboostBanner target is detached and removed. cacheRequested is always
            // reset, and the container view, not the target, is handed to the base.
            if (target is ChartboostBanner) {
                target.detachBanner()
                view.removeView(target)
            }
            cacheRequested.set(false)
            super.onDestroyMainThread(view)
        }

        /**
         * A first request with no banner posts createBanner. Later, if a banner exists but its
         * cache callback has not arrived yet, "No Fill" is reported; once the callback has arrived
         * without a ready ad, a new banner is posted. super.requestAd runs on every path past the
         * ready check.
         */
        override fun requestAd() {
            if (!validateSize()) return
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            if (banner != null && !cacheRequested.get())
                onAdFailedToLoad("No Fill")
            else
                CASHandler.main(0L, this)
            super.requestAd()
        }

        override fun showAd() {
            // The base show runs first, then a banner loaded since the last show is displayed;
            // banner!! throws if the banner was disposed meanwhile.
            super.showAd()
            if (showPending) {
                showPending = false
                banner!!.show()
            }
        }
        override fun onAdCached(chartboostCacheEvent: ChartboostCacheEvent?,
                                chartboostCacheError: ChartboostCacheError?) {
            // getAndSet lets only the first callback through: it flips false to true and is
            // handled, and every later call returns here.
            if (cacheRequested.getAndSet(true)) return
            if (chartboostCacheError == null) {
                onAdLoaded()
            } else {
                // The banner is disposed before the failure is reported. BANNER_DISABLED also
                // passes 5 * 60f, that is 300f, as the second argument.
                disposeAd()
                when (chartboostCacheError.code) {
                    ChartboostCacheError.Code.NO_AD_FOUND -> onAdFailedToLoad("No Fill")
                    ChartboostCacheError.Code.BANNER_DISABLED -> onAdFailedToLoad("Disabled", 5 * 60f)
                    else -> onAdFailedToLoad(chartboostCacheError.code.name)
                }
            }
        }

        override fun onAdClicked(chartboostClickEvent: ChartboostClickEvent?,
                                 chartboostClickError: ChartboostClickError?) {
            // A click error is only logged as a warning and is not reported as a click.
            if (chartboostClickError == null) {
                onAdClicked()
            } else {
                warning("Click failed: " + chartboostClickError.code.name)
            }
        }

        override fun onAdLoaded() {
            // Marks a show as pending both for onAdCached success and for requestAd's
            // already-ready path.
            showPending = true
            super.onAdLoaded()
        }

        override fun onAdShown(chartboostShowEvent: ChartboostShowEvent?,
                               chartboostShowError: ChartboostShowError?) {
            // Every show error is logged. Only a non-INTERNAL code while the view is visible turns
            // off Chartboost's retry and reports a failure.
            chartboostShowError?.let {
                warning("On Ad Show type: " + it.actionType + ", Error: " + it.code.name)
                if (it.code != ChartboostShowError.Code.INTERNAL && isVisible) {
                    it.shouldRetry = false
                    onAdFailedToLoad("Show failed: " + it.code.name)
                }
            }
        }

        override fun onRefreshed(): Float = 10f
    }
}
