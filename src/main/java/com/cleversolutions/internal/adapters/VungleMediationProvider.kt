/*
 * Connects the Vungle ad SDK to a mediation framework. The provider reads the app ID and placement
 * IDs from mediation settings, starts the SDK with banner refresh turned off, and forwards privacy
 * choices once the SDK reports success. Interstitial and rewarded slots share one full-screen
 * agent that loads, checks and plays a single placement. The banner agent picks a banner or MREC
 * placement from the closest supported size. SDK callbacks carry a placement ID, and the agents
 * act only on IDs matching their own placements, with one exception in the full-screen agent's
 * onError. initMain stores the wrapper that the init callbacks report to, so it must run first.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Point
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.VungleNativeAd
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException

/**
 * Acts as the SDK's init callback and as the settings listener, so consent changes reach the SDK
 * through the same object that started it.
 */
class VungleMediationProvider : MediationProvider, InitCallback, AdsSettings.OptionsListener {

    private var wrapper: MediationWrapper? = null

    override fun getVersionAndVerify(): String {
        // Reads the SDK version by reflection; if the SDK classes are not packaged, Class.forName
        // throws, so this call fails too.
        val adVersion = Class.forName("com.vungle.warren.BuildConfig").getField("VERSION_NAME").get(null) as String
        return adVersion
    }

    override fun getRequiredVersion(): String {
        return "6.8.0"
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper

        val appId = wrapper.appID
        // An empty app ID reports failure without calling Vungle.init, so no SDK callback follows.
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not Found")
            return
        }

        val settings: VungleSettings = VungleSettings.Builder().run {
            disableBannerRefresh()
            build()
        }

        // The outcome arrives in onSuccess or onError below. Requires CASWeakActivity.instance to
        // be set, or the !! throws.
        Vungle.init(appId, CASWeakActivity.instance!!.context, this, settings)
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun onSuccess() {
        val wrapper = wrapper
        if (wrapper != null) {
            // Privacy state is pushed to the SDK before initialization is reported as done; null
            // values are skipped by the handlers.
            onCCPAStateChanged(wrapper.settings.doNotSell)
            onGDPRStateChanged(wrapper.settings.consent)
            wrapper.onInitialized(true)
        } else {
            Log.e("CAS", "Vungle initialize not found Network Wrapper")
        }
    }

    override fun onError(e: VungleException?) {
        try {
            val wrapper = wrapper!!
            // Exception code 9 schedules a VungleInitRetry after 20000 ms (20 s); the failure is
            // still reported right away below.
            if (e != null && e.exceptionCode == 9) {
                // Schedule a retry of the initialization
                CASHandler.post(20000L, VungleInitRetry(wrapper, this, e))
            }
        } catch (ex: ClassCastException) {
            Log.e("CAS", "Catched ", ex)
        }
        wrapper!!.onInitialized(false, e?.localizedMessage ?: "Unknown error")
    }

    override fun onTaggedForChildrenChanged(isForChildren: Boolean?) {
    }

    override fun onDebugModeChanged(enabled: Boolean) {
    }

    override fun onMuteAdSoundsChanged(enabled: Boolean) {
    }

    override fun onGDPRStateChanged(isConsentPersonalized: Boolean?) {
        // A null value means no choice is known, so the SDK status is left unchanged.
        isConsentPersonalized ?: return
        val consent = if (isConsentPersonalized) {
            Vungle.Consent.OPTED_IN
        } else {
            Vungle.Consent.OPTED_OUT
        }
        Vungle.updateConsentStatus(consent, "1.0")
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        doNotSell ?: return
        // The flag is inverted: doNotSell = true gives OPTED_OUT, false gives OPTED_IN.
        val consent = if (!doNotSell) {
            Vungle.Consent.OPTED_IN
        } else {
            Vungle.Consent.OPTED_OUT
        }
        Vungle.updateCCPAStatus(consent)
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)

        val appId = wrapper.appID
        // Only fills the app ID when the wrapper has none yet, reading it from the "ApplicationID"
        // key.
        if (appId.isEmpty()) {
            wrapper.appID = info.getString("ApplicationID", "YOUR_VUNGLE_APP_ID", "")
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val bannerPlacement = info.getString("banner_PlacementID", "TESTBANNER-8813708", "")
        val mrecPlacement = info.getString("banner_MREC", "FIRSTMREC-8912140", "")
        // Fails only when both IDs are empty; if just one is empty, loadPlacement reports the
        // failure when that size is requested.
        if (bannerPlacement.isEmpty() && mrecPlacement.isEmpty()) {
            throw Error("Empty ID")
        }
        return VungleBannerAgent(bannerPlacement, mrecPlacement)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val placement = info.getString("inter_PlacementID", "INTERSECOND-0096367", null)
        return VungleFullscreenAgent(placement, this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val placement = info.getString("reward_PlacementID", "REWARDEDFIRST-0141133", null)
        return VungleFullscreenAgent(placement, this)
    }

    /**
     * Serves one interstitial or rewarded placement, turning SDK callbacks for that placement into
     * mediation events.
     */
    private class VungleFullscreenAgent(private val placement: String, private val provider: VungleMediationProvider)
        : MediationAgent(), LoadAdCallback, PlayAdCallback {

        override fun getVersionInfo(): String {
            return "6.8.0"
        }

        override fun isAdReady(): Boolean {
            return checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Vungle.canPlayAd(placement)
        }

        override fun requestAd() {
            Vungle.loadAd(placement, this)
        }

        override fun showAd() {
            val config = AdConfig()
            // Sound muting follows the current mediation settings each time an ad is shown.
            config.setMuted(adSettings.mutedAdSounds)
            Vungle.playAd(placement, config, this)
        }

        override fun onAdLoad(id: String?) {
            if (id == placement) onAdLoaded()
        }

        override fun onAdStart(id: String?) {
            if (id == placement) onAdShown()
        }

        override fun onAdClick(id: String?) {
            if (id == placement) onAdClicked()
        }

        override fun onAdRewarded(id: String?) {
            // A reward from the SDK is reported as the ad being completed.
            if (id == placement) onAdCompleted()
        }

        override fun onAdLeftApplication(id: String?) {
        }

        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
        }

        override fun onAdEnd(id: String?) {
            if (id == placement) onAdClosed()
        }

        override fun onError(id: String?, exception: VungleException?) {
            // Code 9 is checked before the placement ID, so an error of that code on any placement
            // makes the provider schedule an init retry and report init failure.
            if (exception != null && exception.exceptionCode == 9) {
                provider.onError(exception)
            } else if (id == placement) {
                // Only this placement's errors are reported here; code 1 becomes "No Fill",
                // anything else uses the exception message.
                if (exception != null && exception.exceptionCode == 1) { // No Fill
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad(exception?.localizedMessage ?: "Unknown error")
                }
            }
        }

    }

    /**
     * Serves banner sizes through the Banners API and the MREC size through a native ad, keeping
     * exactly one of banner or nativeAd filled for the current size.
     */
    private class VungleBannerAgent(
        private val bannerPlacement: String, private val mrecPlacement: String
    ) : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

        private var container: RelativeLayout? = null
        private var banner: VungleBanner? = null
        private var nativeAd: VungleNativeAd? = null
        /**
         * The indices line up with the Point array in requestAd: 0 (300x50) gives BANNER_SHORT, 1
         * (320x50) BANNER, 2 (728x90) BANNER_LEADERBOARD, 3 (300x250) VUNGLE_MREC.
         */
        private val targetSize: AdConfig.AdSize
            get() = when (loadedSizeIndex) {
                1 -> AdConfig.AdSize.BANNER
                2 -> AdConfig.AdSize.BANNER_LEADERBOARD
                3 -> AdConfig.AdSize.VUNGLE_MREC
                else -> AdConfig.AdSize.BANNER_SHORT
            }
        /**
         * Decides which placement is loaded and whether nativeAd or banner holds the result.
         */
        private val isMREC: Boolean get() = loadedSizeIndex == 3

        override fun getVersionInfo(): String {
            return "6.8.0"
        }

        override val view: RelativeLayout? get() {
            return container
        }

        fun setView(view: RelativeLayout?) {
            container = view
        }

        override fun requestAd() {
            // Reuses the size already matched when the requested size is unchanged; otherwise a
            // size match is looked up. If neither yields an index of 0 or more, nothing is loaded
            // and no callback is made.
            if (loadedSize == size && loadedSizeIndex >= 0
                || findClosestSize(
                    arrayOf(Point(300, 50), Point(320, 50), Point(728, 90), Point(300, 250))
                ) >= 0
            ) {
                if (isAdReady()) {
                    onAdLoaded()
                } else {
                    // The previous ad is destroyed first so banner and nativeAd never hold an ad
                    // from an earlier load.
                    disposeAd()
                    loadPlacement(this)
                    super.requestAd()
                }
            }
        }

        private fun loadPlacement(callback: LoadAdCallback) {
            val mREC = isMREC
            if (mREC) {
                // A size whose placement was left empty in initBanner fails at once.
                if (mrecPlacement.isEmpty()) {
                    onAdFailedToLoad("Undefined zone for size")
                    return
                }
                val config = AdConfig()
                config.adSize = targetSize
                // MREC ads are always loaded muted, regardless of the mute setting.
                config.setMuted(true)
                Vungle.loadAd(mrecPlacement, config, callback)
            } else {
                if (bannerPlacement.isEmpty()) {
                    onAdFailedToLoad("Undefined zone for size")
                    return
                }
                Banners.loadBanner(bannerPlacement, targetSize, callback)
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            // Both ad objects are handed off for destruction; onDestroyMainThread below hides and
            // releases each by type.
            destroyMainThread(banner)
            destroyMainThread(nativeAd)
            banner = null
            nativeAd = null
        }

        override fun isAdCached(): Boolean {
            // Without an ad object of the kind the current size needs, the agent reports not
            // cached, whatever the base class says.
            if (isMREC && nativeAd == null || !isMREC && banner == null) {
                return false
            }
            return super.isAdCached()
        }

        override fun showAd() {
            super.showAd()
            if (isMREC) {
                // Relies on onAdLoad having stored an ad of the current kind and created the
                // container.
                val ad = nativeAd!!
                val newAdView: View = ad.renderNativeView()
                container!!.addView(newAdView, createLayoutParams())
                ad.setAdVisibility(true)
            } else {
                val ad: VungleBanner = banner!!
                container!!.addView(ad, createLayoutParams())
                ad.setAdVisibility(true)
            }
        }

        override fun hideAd() {
            if (isMREC) {
                val ad = nativeAd
                if (ad != null) ad.setAdVisibility(false)
            } else {
                val ad: VungleBanner? = banner
                if (ad != null) ad.setAdVisibility(false)
            }
            // Ads are hidden before being detached, leaving the container empty for the next
            // showAd.
            container?.removeAllViews()
            super.hideAd()
        }

        override fun onDestroyMainThread(adObj: Any) {
            super.onDestroyMainThread(adObj)
            if (adObj is VungleBanner) {
                adObj.setAdVisibility(false)
                adObj.destroyAd()
            } else if (adObj is VungleNativeAd) {
                adObj.setAdVisibility(false)
                adObj.finishDisplayingAd()
            }
        }

        override fun onAdLoad(id: String?) {
            // The container is created once, on the first successful load, from the current
            // activity's context.
            if (container == null) {
                setView(RelativeLayout(CASWeakActivity.instance!!.context))
            }
            if (isMREC) {
                // A load callback for the other placement means the wrong format arrived, so the
                // request fails.
                if (id != mrecPlacement) {
                    onAdFailedToLoad("Loaded wrong Ad format placement: $id")
                    return
                }
                val config = AdConfig()
                config.adSize = targetSize
                config.setMuted(true)
                val ad = Vungle.getNativeAd(mrecPlacement, config, this)
                // The ad is rejected if it cannot render a view; showAd renders again when
                // attaching.
                if (ad == null || ad.renderNativeView() == null) {
                    onAdFailedToLoad("Missing resources")
                    return
                }
                nativeAd = ad
                ad.setAdVisibility(false)
            } else {
                if (id != bannerPlacement) {
                    onAdFailedToLoad("Loaded wrong Ad format placement: $id")
                    return
                }
                val ad = Banners.getBanner(bannerPlacement, targetSize, this)
                if (ad == null) {
                    onAdFailedToLoad("Missing resources")
                    return
                }
                banner = ad
                // Disabling the SDK's lifecycle handling leaves visibility and destruction to
                // showAd, hideAd and onDestroyMainThread; the banner stays hidden until shown.
                ad.disableLifeCycleManagement(true)
                ad.renderAd()
                ad.setAdVisibility(false)
                ad.setGravity(Gravity.CENTER)
            }
            onAdLoaded()
        }

        override fun onError(id: String?, exception: VungleException?) {
            // Errors for either placement count, since only one is loading at a time.
            if (id == bannerPlacement || id == mrecPlacement) {
                if (exception != null && exception.exceptionCode == 1) { // No Fill
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad(exception?.localizedMessage ?: "Unknown error")
                }
            }
        }

        override fun onAdStart(id: String?) {
        }

        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
        }

        override fun onAdEnd(id: String?) {
        }

        override fun onAdClick(id: String?) {
            if (id == bannerPlacement || id == mrecPlacement) {
                onAdClicked()
            }
        }

        override fun onAdLeftApplication(id: String?) {
        }

        override fun onAdRewarded(id: String?) {
        }

        /**
         * Both kinds of ad are centred in the container at their own wrap-content size.
         */
        private fun createLayoutParams(): RelativeLayout.LayoutParams {
            return RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
            }
        }
    }
}
