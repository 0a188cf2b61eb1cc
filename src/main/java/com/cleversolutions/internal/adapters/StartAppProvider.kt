/*
 * Connects a mediation framework to the imported ad SDK. initMain stores the wrapper and, when an
 * app id is present, schedules initializeSdk. initializeSdk starts the SDK, applies any known
 * consent and subscribes to option changes. initBanner, initInterstitial and initRewarded read an
 * ad tag and a CPM floor from MediationInfo and build one agent each. StartAppAdAgent loads and
 * shows full-screen ads, and StartAppBannerAgent builds a sized banner inside a FrameLayout it
 * owns. Both agents turn SDK callbacks into agent events. When prepareSettings runs before
 * initMain, it can fill in the app id that initMain checks.
 */
package com.cleversolutions.internal.adapters

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.ads.banner.banner3d.Banner3D
import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppAd.AdMode
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.VideoListener
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.model.AdPreferences
import org.json.JSONObject

internal class StartAppProvider : MediationProvider, AdsSettings.OptionsListener {

    /**
     * Set in initMain and read with !! by initializeSdk, so initializeSdk depends on initMain
     * having stored it.
     */
    private var wrapper: MediationWrapper? = null

    override fun getVersionAndVerify(): String =
        StartAppSDK.getVersion()

    override fun getRequiredVersion(): String =
        "4.6.1"

    override fun isEarlyInit(): Boolean =
        false

    /**
     * Turns the empty default into null, so a missing "banner_tag" gives null and the agents skip
     * setAdTag.
     */
    private fun readTag(info: MediationInfo, key: String): String? {
        val value = info.getString(key, "", "")
        return if (value.isEmpty()) null else value
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Any value above 0 selects the 3D banner; the default 0 keeps the standard one.
        val use3D = info.getInt("banner_3DMode", 0, 0) > 0
        // The floor is read from the raw settings JSON. Demo mode, unparsable settings or a
        // missing key all give 0.0, and the agents call setMinCpm only when the floor is above
        // 0.0.
        val cpmFloor = try {
            if (info.isDemo()) 0.0 else JSONObject(info.settings).getDouble("banner_ecpm")
        } catch (ignored: Throwable) {
            0.0
        }
        return StartAppBannerAgent(
            readTag(info, "banner_tag"),
            cpmFloor,
            use3D
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Same floor rule as the banner, read from the "inter_ecpm" key.
        val cpmFloor = if (info.isDemo()) 0.0 else try {
            JSONObject(info.settings).getDouble("inter_ecpm")
        } catch (ignored: Throwable) {
            0.0
        }
        return StartAppAdAgent(
            AdMode.AUTOMATIC,
            readTag(info, "inter_tag"),
            cpmFloor
        )
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        // Without an app id the SDK is never started, and the wrapper is told initialization
        // failed.
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "App id is empty")
        } else {
            // Test ads follow the wrapper's demo mode and are set before the SDK is initialized.
            StartAppSDK.setTestAdsEnabled(wrapper.isDemoAdMode)
            // Initialization is scheduled through CASHandler.main with zero delay instead of
            // running inline.
            CASHandler.main(0L, ::initializeSdk)
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val cpmFloor = if (info.isDemo()) 0.0 else try {
            JSONObject(info.settings).getDouble("reward_ecpm")
        } catch (ignored: Throwable) {
            0.0
        }
        return StartAppAdAgent(
            AdMode.REWARDED_VIDEO,
            readTag(info, "reward_tag"),
            cpmFloor
        )
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
        // An app id already on the wrapper is kept; only an empty one is replaced from the info
        // settings.
        if (wrapper.appID.isEmpty()) {
            wrapper.appID = info.getString("aplicationID", "ApplicationId", "")
        }
    }

    private fun initializeSdk() {
        val wrapper = wrapper!!
        try {
            // A null CASWeakActivity.instance throws here and is caught below as an initialization
            // failure.
            val context = CASWeakActivity.instance!!.context
            StartAppSDK.init(context, wrapper.appID, false)
            // The SDK's own consent flow, splash and automatic interstitials are turned off, so it
            // shows none of them on its own.
            StartAppAd.enableConsent(context, false)
            StartAppAd.disableSplash()
            StartAppAd.disableAutoInterstitial()

            // Consent is passed only when known; a null value leaves the SDK untouched.
            wrapper.settings.consent?.let {
                StartAppSDK.setUserConsent(
                    context, "pas", System.currentTimeMillis(), it
                )
            }
            // Registering here lets onGDPRStateChanged forward later consent changes, and it
            // happens only after a successful init.
            wrapper.settings.optionChangedEvent.add(this)
            // Success is reported through onInitializeDelayed, while failures use
            // onInitialized(false, ...).
            wrapper.onInitializeDelayed()
        } catch (e: Throwable) {
            Log.e("CAS", "Catched " + "StartApp", e)
            // A throwable with no message is reported as "Throwable".
            val description = e.localizedMessage ?: "Throwable"
            wrapper.onInitialized(false, description)
        }
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
        // Null consent is ignored, as during init.
        if (consent != null) {
            StartAppSDK.setUserConsent(
                CASWeakActivity.instance!!.context, "pas",
                System.currentTimeMillis(), consent
            )
        }
    }

    /**
     * These option changes are ignored; muting is instead read from adSettings.mutedAdSounds on
     * each full-screen load.
     */
    override fun onDebugModeChanged(debug: Boolean) {
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    /**
     * One class serves both interstitial (AUTOMATIC) and rewarded (REWARDED_VIDEO) modes. It is
     * its own load, display and video listener, so each SDK callback maps to one agent event.
     */
    private class StartAppAdAgent(
        private val mode: AdMode,
        private val adTag: String?,
        private val minCpm: Double
    ) : MediationAgent(), AdEventListener, AdDisplayListener, VideoListener {

        private var startAppAd: StartAppAd? = null

        override fun getVersionInfo(): String =
            StartAppSDK.getVersion()

        /**
         * Each request replaces startAppAd with a new instance. The video listener, which reports
         * completion, is attached only in rewarded mode, and loading happens later in
         * loadAdRequest.
         */
        override fun requestAd() {
            val instance = CASWeakActivity.instance!!
            val ad = StartAppAd(instance.context)
            if (mode == AdMode.REWARDED_VIDEO) ad.setVideoListener(this)
            startAppAd = ad
            CASHandler.main(0L, ::loadAdRequest)
        }

        override fun showAd() {
            // Requires requestAd to have created startAppAd first.
            val ad = startAppAd!!
            ad.showAd(adTag, this)
        }

        override fun isAdReady(): Boolean {
            // A null startAppAd returns false before checkAdReadyMainThread is called.
            return startAppAd != null && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return startAppAd?.isReady == true
        }

        /**
         * Preferences are rebuilt for every load. Video is muted per the current settings, the
         * floor is set only when positive and the tag only when non-empty. Any exception becomes a
         * load failure.
         */
        private fun loadAdRequest() {
            try {
                val preferences = AdPreferences()
                if (adSettings.mutedAdSounds) preferences.muteVideo()
                if (minCpm > 0.0) preferences.setMinCpm(minCpm)
                if (!adTag.isNullOrEmpty()) preferences.setAdTag(adTag)
                val ad = startAppAd!!
                ad.loadAd(mode, preferences, this)
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun onReceiveAd(ad: Ad?) {
            onAdLoaded()
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            // An error message containing "204" is reported as "No Fill"; any other message, or
            // null, is passed through unchanged.
            if (ad?.errorMessage?.contains("204") == true) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(ad?.errorMessage)
            }
        }

        override fun adDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun adHidden(ad: Ad?) {
            onAdClosed()
        }

        override fun adClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun adNotDisplayed(ad: Ad?) {
            // A missing message is sent as an empty string, with code -1.
            val errorMsg = ad?.errorMessage ?: ""
            showFailed(errorMsg, -1L)
        }

        override fun onVideoCompleted() {
            onAdCompleted()
        }
    }

    /**
     * Wraps the SDK banner view in a FrameLayout that it owns and exposes as view.
     */
    private class StartAppBannerAgent(
        private val adTag: String?,
        private val minCpm: Double,
        private val useBanner3D: Boolean
    ) : MediationBannerAgent(), BannerListener {
        private var frame: FrameLayout? = null
        override var view: FrameLayout?
            get() = frame
            set(value) {
                frame = value
            }
        private var banner: BannerBase? = null
        /**
         * Set by onReceiveAd, and cleared by showAd and disposeAd.
         */
        private var adLoaded = false

        override fun getVersionInfo(): String =
            StartAppSDK.getVersion()

        override fun requestAd() {
            // When an ad is already ready, it is reported as loaded again without a new request.
            if (isAdReady()) {
                onAdLoaded()
            } else {
                // loadedSize is captured here, and createBanner uses it for both the load call and
                // the view's pixel size.
                loadedSize = size
                CASHandler.main(0L, ::createBanner)
                super.requestAd()
            }
        }

        override fun showAd() {
            val banner = banner!!
            super.showAd()
            // Only a standard banner holding a freshly received ad is detached and reattached. The
            // flag is cleared first, so later shows of the same ad skip this step.
            if (adLoaded && banner is BannerStandard) {
                adLoaded = false
                detachView()
                attachView()
            }
        }

        private fun createBanner() {
            try {
                val activity = CASWeakActivity.get()
                // Any earlier view is detached before a new frame replaces it.
                detachView()
                val frame = FrameLayout(activity)
                frame.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                val preferences = AdPreferences()
                if (minCpm > 0.0) preferences.setMinCpm(minCpm)
                if (!adTag.isNullOrEmpty()) preferences.setAdTag(adTag)

                // A medium rectangle always uses Mrec, whatever the 3D flag says; otherwise the
                // flag chooses Banner3D over Banner.
                val banner: BannerBase = if (size == AdSize.MEDIUM_RECTANGLE) {
                    Mrec(activity, preferences, this)
                } else if (useBanner3D) {
                    Banner3D(activity, preferences, this)
                } else {
                    Banner(activity, preferences, this)
                }
                view = frame
                this.banner = banner
                banner.loadAd(loadedSize.width, loadedSize.height)
                // The banner is centred at its pixel size inside a frame that fills its parent.
                frame.addView(
                    banner,
                    FrameLayout.LayoutParams(
                        loadedSize.widthPixels(banner.context),
                        loadedSize.heightPixels(banner.context),
                        Gravity.CENTER
                    )
                )
            } catch (e: Throwable) {
                // Both references are cleared, so no half-built frame or banner stays referenced.
                view = null
                banner = null
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun onClick(view: View) {
            onAdClicked()
        }

        override fun onFailedToReceiveAd(view: View) {
            // The error text comes from the stored banner, not the callback's view, with the same
            // "204" mapping as the full-screen agent.
            if (banner?.errorMessage?.contains("204") == true) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(banner?.errorMessage)
            }
        }

        override fun onImpression(view: View) {
        }

        override fun onReceiveAd(view: View) {
            adLoaded = true
            onAdLoaded()
        }

        override fun disposeAd() {
            // The base class is disposed first, then the frame is destroyed on the main thread,
            // then the state is cleared so the next request starts fresh.
            super.disposeAd()
            destroyMainThread(view)
            adLoaded = false
            view = null
            banner = null
        }
    }

}
