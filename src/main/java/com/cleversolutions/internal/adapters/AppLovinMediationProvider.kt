/*
 * Connects the AppLovin SDK to the mediation layer: it reads the SDK key and zone IDs from
 * MediationInfo, builds one AppLovinSdk instance and reports initialization back to the wrapper.
 * initMain must run before any agent requests an ad, because every agent reaches the SDK through
 * the shared `sdk` field with `!!`. Privacy, mute and debug options are pushed to AppLovin once at
 * start and again whenever AdsSettings reports a change. Interstitial, rewarded and banner agents
 * each translate AppLovin load, display and click callbacks into MediationAgent events. All load
 * failures pass through handleLoadError.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Point

import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity

internal class AppLovinMediationProvider : MediationProvider, AdsSettings.OptionsListener,
    AppLovinSdk.SdkInitializationListener {

    override fun getRequiredVersion(): String = "9.14.3"

    override fun isEarlyInit(): Boolean = false

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
        // A key already present on the wrapper wins; the value from info is read only when the
        // wrapper's key is empty.
        if (wrapper.appID.isEmpty()) {
            wrapper.appID = info.getString(
                "SDK_KEY",
                "YOUR_APPLOVIN_SDK_KEY",
                ""
            )
        }
    }

    /**
     * Both fields are set in initMain; agents created before that see a null `sdk` and fail on
     * `!!`.
     */
    private var wrapper: MediationWrapper? = null
    private var sdk: AppLovinSdk? = null

    override fun getVersionAndVerify(): String = AppLovinSdk.VERSION

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        // With no key, failure is reported and the method returns before the options listener is
        // registered, so `sdk` stays null.
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "SDK Key Not found")
            return
        }
        val context = CASWeakActivity.instance!!.context

        // Current privacy values are applied before the SDK instance exists; later changes arrive
        // through this listener.
        wrapper.settings.optionChangedEvent.add(this)
        wrapper.settings.consent?.let { onGDPRStateChanged(it) }
        wrapper.settings.doNotSell?.let { onCCPAStateChanged(it) }
        wrapper.settings.isTaggedForChildren?.let { onTaggedForChildrenChanged(it) }

        val settings = AppLovinSdkSettings().apply {
            setMuted(wrapper.settings.mutedAdSounds)
            isVerboseLogging = wrapper.settings.debugMode
            // Test IDs are assigned only when at least one is configured.
            if (wrapper.settings.testDeviceIDs.isNotEmpty()) {
                testDeviceAdvertisingIds = wrapper.settings.testDeviceIDs.toList()
            }
        }

        sdk = AppLovinSdk.getInstance(wrapper.appID, settings, context)
        // Completion comes back through onSdkInitialized on this same object.
        sdk!!.initializeSdk(this)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk?.settings?.setMuted(muted)
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
        // Null consent is passed as false, so only an explicit true grants consent.
        AppLovinPrivacySettings.setHasUserConsent(consent == true, CASWeakActivity.instance!!.context)
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        // Null is treated as do-not-sell, so only an explicit false allows sale.
        AppLovinPrivacySettings.setDoNotSell(
            doNotSell == null || doNotSell == true,
            CASWeakActivity.instance!!.context
        )
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {
        // Null is passed as false, so only an explicit true marks the user as age restricted.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(
            forChildren == true,
            CASWeakActivity.instance!!.context
        )
    }

    override fun onDebugModeChanged(debug: Boolean) {
        sdk?.settings?.setVerboseLogging(debug)
    }

    override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {
        // Success is reported whatever the configuration holds, including null.
        wrapper?.onInitialized(true)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // The banner's fallback ID is empty, which makes the banner agent load by size instead of
        // by zone.
        return AppLovinBannerAgent(info.getString("banner_zoneID", "", ""))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AppLovinInterstitialAgent(info.getString("inter_zoneID", "YOUR_INTERSTITIAL_ZONE_ID", ""))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AppLovinRewardedAgent(info.getString("reward_zoneID", "YOUR_REWARDED_ZONE_ID", ""))
    }

    // Maps AppLovin load error codes to failure messages and retry delays
    fun handleLoadError(agent: MediationAgent, errorCode: Int) {
        // Codes 204, -900, -22, -7 and -800 pass an explicit delay of 60 or 120; -102, -103 and
        // unknown codes use the agent's default. For example, -7 gives "Invalid Zone" with 120,
        // and 12345 gives "UNSPECIFIED_ERROR 12345".
        when (errorCode) {
            204 -> {
                agent.onAdFailedToLoad("No Fill", 60f)
            }
            -900 -> {
                agent.onAdFailedToLoad("Invalid URL", 120f)
            }
            -22 -> {
                agent.onAdFailedToLoad("SDK Disabled", 120f)
            }
            -7 -> {
                agent.onAdFailedToLoad("Invalid Zone", 120f)
            }
            -800 -> {
                agent.onAdFailedToLoad("Invalid response or wrong OS", 120f)
            }
            -102 -> {
                agent.onAdFailedToLoad("Fetch ad timeout")
            }
            -103 -> {
                agent.onAdFailedToLoad("No net")
            }
            else -> {
                agent.onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode")
            }
        }
    }

    /**
     * Keeps the last received ad and renders it on show; an empty zone loads a generic
     * interstitial-size ad.
     */
    private inner class AppLovinInterstitialAgent(private val zone: String) : MediationAgent(),
        AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {
        private var ad: AppLovinAd? = null
        override fun getVersionInfo(): String =
            AppLovinSdk.VERSION

        override fun requestAd() {
            if (zone.isEmpty()) {
                sdk!!.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
            } else {
                sdk!!.adService.loadNextAdForZoneId(zone, this)
            }
        }

        override fun adClicked(clickedAd: AppLovinAd?) {
            onAdClicked()
        }

        override fun adReceived(receivedAd: AppLovinAd?) {
            ad = receivedAd
            onAdLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            // Clearing the ad makes isAdCached false until a new one arrives.
            ad = null
            handleLoadError(this, errorCode)
        }

        override fun adDisplayed(displayedAd: AppLovinAd?) {
            onAdShown()
        }

        override fun adHidden(hiddenAd: AppLovinAd?) {
            onAdClosed()
        }

        override fun isAdCached(): Boolean =
            ad != null && super.isAdCached()

        override fun showAd() {
            // A new dialog is created on every show, and its listeners route display and click
            // events back to this agent.
            val dialog = AppLovinInterstitialAd.create(sdk, CASWeakActivity.instance!!.context)
            dialog.setAdClickListener(this)
            dialog.setAdDisplayListener(this)
            dialog.showAndRender(ad)
        }
    }

    /**
     * One incentivized object is created on the first request and reused afterwards; each request
     * preloads it again.
     */
    private inner class AppLovinRewardedAgent(private val zone: String) : MediationAgent(),
        AppLovinAdVideoPlaybackListener, AppLovinAdLoadListener, AppLovinAdDisplayListener,
        AppLovinAdClickListener {
        private var rewardedAd: AppLovinIncentivizedInterstitial? = null
        override fun getVersionInfo(): String =
            AppLovinSdk.VERSION

        override fun videoPlaybackBegan(ad: AppLovinAd?) {
        }

        override fun videoPlaybackEnded(ad: AppLovinAd?, watched: Double, isFullyWatched: Boolean) {
            // The reward fires only for a full watch; partial playback only leads to the close
            // event.
            if (isFullyWatched) onAdCompleted()
        }

        override fun requestAd() {
            val rewardAd = rewardedAd ?: if (zone.isEmpty()) {
                AppLovinIncentivizedInterstitial.create(sdk).also {
                    rewardedAd = it
                }
            } else {
                AppLovinIncentivizedInterstitial.create(zone, sdk).also {
                    rewardedAd = it
                }
            }
            rewardAd.preload(this)
        }

        override fun adReceived(ad: AppLovinAd?) {
            onAdLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            handleLoadError(this, errorCode)
        }

        override fun adDisplayed(ad: AppLovinAd?) {
            onAdShown()
        }

        override fun adHidden(ad: AppLovinAd?) {
            onAdClosed()
        }

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        override fun isAdCached(): Boolean =
            rewardedAd?.isAdReadyToDisplay == true && super.isAdCached()

        override fun showAd() {
            // The show call passes null for the second argument and registers this agent for the
            // remaining three listener slots.
            rewardedAd!!.show(
                CASWeakActivity.instance!!.context,
                null,
                this,
                this,
                this
            )
        }
    }

    private inner class AppLovinBannerAgent(
        private val zone: String,
    ) : MediationBannerAgent(), AppLovinAdClickListener, AppLovinAdLoadListener {

        override var view: AppLovinAdView? = null
        override fun getVersionInfo(): String =
            AppLovinSdk.VERSION

        /**
         * Index 0 is the 320x50 candidate and 1 the 728x90 one, matching the array order in
         * requestAd.
         */
        private fun getAdSize() = when (loadedSizeIndex) {
            0 -> AppLovinAdSize.BANNER
            1 -> AppLovinAdSize.LEADER
            else -> throw Exception("Wrong size")
        }

        override fun requestAd() {
            // The size is chosen again only when the requested size changed or none was chosen
            // yet; a negative result ends the request with no callback.
            if (!(loadedSize == size && loadedSizeIndex >= 0)) {
                if (findClosestSize(arrayOf(Point(320, 50), Point(728, 90))) < 0) return
            }
            // An already ready ad is reported as loaded without a network request.
            if (isAdReady()) {
                onAdLoaded()
            } else {
                if (zone.isEmpty()) {
                    sdk!!.adService.loadNextAd(getAdSize(), this)
                } else {
                    sdk!!.adService.loadNextAdForZoneId(zone, this)
                }
                super.requestAd()
            }
        }

        override fun adClicked(ad: AppLovinAd) {
            onAdClicked()
        }

        override fun adReceived(ad: AppLovinAd?) {
            if (ad != null) {
                try {
                    var bannerView = view
                    // The view is built once, at the size chosen at that moment, and later ads
                    // render into the same view.
                    if (bannerView == null) {
                        bannerView = AppLovinAdView(
                            sdk,
                            getAdSize(),
                            CASWeakActivity.instance!!.context
                        )
                        bannerView.setAdClickListener(this)
                        view = bannerView
                    }
                    bannerView.renderAd(ad)
                    onAdLoaded()
                } catch (e: Throwable) {
                    // Any error while building or rendering is reported as a load failure with the
                    // error text.
                    onAdFailedToLoad(e.toString())
                }
            } else onAdFailedToLoad("Ad lost view")
        }

        override fun failedToReceiveAd(errorCode: Int) {
            handleLoadError(this, errorCode)
        }

        override fun disposeAd() {
            super.disposeAd()
            // onDestroyMainThread below calls destroy when its target is an AppLovinAdView.
            destroyMainThread(view)
            view = null
        }

        override fun hideAd() {
            // The view is paused before base hiding, and showAd resumes it after base showing;
            // showAd needs a view from a prior load.
            view?.pause()
            super.hideAd()
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is AppLovinAdView) {
                target.destroy()
            }
        }

        override fun showAd() {
            super.showAd()
            view!!.resume()
        }
    }
}
