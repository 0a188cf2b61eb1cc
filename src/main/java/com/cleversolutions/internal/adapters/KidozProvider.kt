/*
 * Adapts the Kidoz SDK to the mediation framework by reading an app ID and token, initializing the
 * SDK, and creating banner, interstitial and rewarded agents. Each agent loads directly when
 * KidozSDK reports it is initialised. Otherwise it calls initSdk with itself as the SDK listener,
 * so loading resumes from the agent's own onInitSuccess. The agents turn Kidoz callbacks into
 * framework calls such as onAdLoaded, onAdFailedToLoad, onAdShown, onAdClosed and onAdCompleted.
 * Load failures are reported only while a per-agent request flag is set, so the first failure
 * after a request is reported and later ones are ignored.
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
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView

class KidozProvider : MediationProvider, SDKEventListener, AdsSettings.OptionsListener {
    // App Info
    private var wrapper: MediationWrapper? = null

    /**
     * Filled by prepareSettings together with wrapper.appID; initMain refuses to initialize while
     * either is empty.
     */
    private var token: String = ""

    override fun getRequiredVersion(): String =
        "0.8.8.8"

    override fun getVersionAndVerify(): String =
        KidozSDK.getSDKVersion()

    override fun isEarlyInit(): Boolean =
        false

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return KidozBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL)
    }

    /**
     * The wrapper is stored before initSdk, which reads its appID, and the init callbacks report
     * through it. Logging is set before initialization, and the provider subscribes to option
     * changes afterwards so later debug toggles reach onDebugModeChanged.
     */
    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        if (wrapper.appID.isEmpty() || token.isEmpty()) {
            wrapper.onInitialized(false, "App ID or Token Not Found")
        } else {
            onDebugModeChanged(wrapper.settings.debugMode)
            initSdk(this)
            wrapper.settings.optionChangedEvent.add(this)
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
    }

    override fun onDebugModeChanged(debug: Boolean) {
        KidozSDK.setLoggingEnabled(debug)
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
    }

    /**
     * A null error from the SDK is passed on as an empty message.
     */
    override fun onInitError(error: String?) {
        wrapper?.onInitialized(false, error ?: "")
    }

    override fun onInitSuccess() {
        wrapper?.onInitialized(true)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {
    }

    /**
     * The settings are read only when one of the values is missing, and both are read again
     * together. A missing key yields the empty default, which makes initMain fail with "App ID or
     * Token Not Found".
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        if (wrapper.appID.isEmpty() || token.isEmpty()) {
            wrapper.appID = info.getString("AppID", "YOUR_KIDOZ_APP_ID", "")
            token = info.getString("Token", "YOUR_KIDOZ_TOKEN", "")
        }
    }

    /**
     * The agent also serves as a () -> Unit so that CASHandler.main can run invoke on the main
     * thread to build the view. It is also the SDK listener whenever its own request triggers
     * initialization.
     */
    private inner class KidozBannerAgent : MediationBannerAgent(), KidozBannerListener,
        () -> Unit, SDKEventListener {
        private var banner: KidozBannerView? = null
        // Set while a load request waits for a result
        private var awaitingLoad = false

        fun setBanner(banner: KidozBannerView?) {
            this.banner = banner
        }

        override fun getVersionInfo(): String =
            KidozSDK.getSDKVersion()

        override val view: KidozBannerView?
            get() = banner

        /**
         * destroyMainThread hands the view to onDestroyMainThread for destroy(). Clearing the
         * reference makes the next loadBanner build a fresh view.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            setBanner(null)
        }

        override fun hideAd() {
            super.hideAd()
            view?.hide()
        }

        override fun invoke() {
            createBannerView()
        }

        override fun onBannerClose() {
            onAdFailedToLoad("Internal closed", 0f)
        }

        /**
         * awaitingLoad limits failure reports to the first error after requestAd; later errors are
         * ignored.
         */
        override fun onBannerError(s: String?) {
            if (awaitingLoad) {
                awaitingLoad = false
                onAdFailedToLoad(s)
            }
        }

        override fun onBannerNoOffers() {
            if (awaitingLoad) {
                awaitingLoad = false
                onAdFailedToLoad("No Fill")
            }
        }

        override fun onBannerReady() {
            onAdLoaded()
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is KidozBannerView) {
                target.destroy()
            }
        }

        override fun onInitError(s: String?) {
            if (awaitingLoad) {
                awaitingLoad = false
                onAdFailedToLoad(s)
            }
        }

        override fun onInitSuccess() {
            loadBanner()
        }

        /**
         * Disposing here means each refresh goes through loadBanner with no view, so a new banner
         * is created.
         */
        override fun onRefreshed(): Float {
            disposeAd()
            return super.onRefreshed()
        }

        /**
         * Sizes under 320x50 are rejected; for example, 300x250 fails the width check.
         * awaitingLoad is set before both the load path and the init path, so either one can
         * report a failure.
         */
        override fun requestAd() {
            val adSize = size
            if (adSize.width < 320 || adSize.height < 50) {
                onAdWrongSize()
            } else {
                loadedSize = adSize
                awaitingLoad = true
                if (KidozSDK.isInitialised()) {
                    loadBanner()
                } else {
                    initSdk(this)
                }
            }
        }

        override fun showAd() {
            super.showAd()
            view!!.show()
        }

        /**
         * Without a view, creation is queued on the main thread with no delay, and
         * createBannerView calls load itself. With a view, an ad that is already ready is reported
         * at once and the base request is skipped.
         */
        private fun loadBanner() {
            val currentView = view
            if (currentView == null) {
                // The banner view is created on the main thread via invoke()
                CASHandler.main(0L, this)
            } else {
                currentView.load()
                if (isAdReady()) {
                    onAdLoaded()
                    return
                }
            }
            super.requestAd()
        }

        /**
         * Any Throwable from creating or configuring the banner clears the reference and is
         * reported as a load failure using its message.
         */
        private fun createBannerView() {
            try {
                val banner = KidozSDK.getKidozBanner(CASWeakActivity.get())
                banner.setKidozBannerListener(this)
                banner.setLayoutWithoutShowing()
                setBanner(banner)
                banner.load()
            } catch (e: Throwable) {
                setBanner(null)
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun onBannerViewAdded() {
        }
    }


    /**
     * One class covers both interstitial and rewarded video, chosen by kidozType. Only the
     * rewarded type gets the reward listener that drives onAdCompleted.
     */
    private inner class KidozInterstitialAgent(
        private val kidozType: KidozInterstitial.AD_TYPE
    ) : MediationAgent(), SDKEventListener, BaseInterstitial.IOnInterstitialEventListener,
        BaseInterstitial.IOnInterstitialRewardedEventListener {
        private var interstitial: KidozInterstitial
        private var loadRequested = false

        init {
            // An instance exists from construction, so isAdReady and showAd have an object even
            // before the SDK is initialised.
            interstitial = KidozInterstitial(CASWeakActivity.get(), kidozType)
            interstitial.setOnInterstitialEventListener(this)
            if (kidozType == KidozInterstitial.AD_TYPE.REWARDED_VIDEO) {
                interstitial.setOnInterstitialRewardedEventListener(this)
            }
        }

        override fun getVersionInfo(): String =
            KidozSDK.getSDKVersion()

        /**
         * An interstitial counts as ready once it is loaded. A rewarded video also needs
         * CASHandler to report a network connection.
         */
        override fun isAdReady(): Boolean {
            return interstitial.isLoaded && (kidozType == KidozInterstitial.AD_TYPE.INTERSTITIAL
                    || CASHandler.isNetworkConnected())
        }

        override fun onClosed() {
            onAdClosed()
        }

        override fun onInitError(s: String?) {
            onAdFailedToLoad(s)
        }

        /**
         * After initialization, the instance built at construction is replaced with a new one, its
         * listeners are attached again, and loading starts.
         */
        override fun onInitSuccess() {
            interstitial = KidozInterstitial(CASWeakActivity.get(), kidozType)
            interstitial.setOnInterstitialEventListener(this)
            if (kidozType == KidozInterstitial.AD_TYPE.REWARDED_VIDEO) {
                interstitial.setOnInterstitialRewardedEventListener(this)
            }
            interstitial.loadAd()
        }

        /**
         * loadRequested ensures that only the first failure after requestAd is reported.
         */
        override fun onLoadFailed() {
            if (loadRequested) {
                loadRequested = false
                onAdFailedToLoad("Load Failed")
            }
        }

        override fun onNoOffers() {
            if (loadRequested) {
                loadRequested = false
                onAdFailedToLoad("No Fill")
            }
        }

        override fun onOpened() {
            onAdShown()
        }

        override fun onReady() {
            onAdLoaded()
        }

        override fun onRewardReceived() {
            onAdCompleted()
        }

        /**
         * Only logged; the reward itself is signalled by onRewardReceived.
         */
        override fun onRewardedStarted() {
            log("Rewarded Started")
        }

        /**
         * An ad that is already loaded is reported right away without starting a new load.
         */
        override fun requestAd() {
            if (isAdReady()) {
                onAdLoaded()
            } else {
                loadRequested = true
                if (KidozSDK.isInitialised()) {
                    interstitial.loadAd()
                } else {
                    initSdk(this)
                }
            }
        }

        override fun showAd() {
            interstitial.show()
        }
    }

    /**
     * The listener is set before initialize so the result reaches whichever provider or agent
     * started this call. The wrapper must already have been set by initMain.
     */
    private fun initSdk(listener: SDKEventListener) {
        KidozSDK.setSDKListener(listener)
        KidozSDK.initialize(CASWeakActivity.get(), wrapper!!.appID, token)
    }
}
