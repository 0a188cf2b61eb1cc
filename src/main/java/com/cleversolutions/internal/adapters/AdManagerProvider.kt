/*
 * Connects a mediation layer to Google ad manager banner and interstitial objects; the rewarded
 * format is delegated to an agent nested in AdMobProvider. The provider reports itself initialized
 * at once and builds one agent per format, each with an ad unit read from MediationInfo by a
 * format-specific key. The banner and interstitial agents create the SDK object when a request
 * comes in, then post themselves (they are () -> Unit) to CASHandler.main. There, invoke attaches
 * the agent's listener adapter and starts the load, and any throwable becomes onAdFailedToLoad.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

class AdManagerProvider : MediationProvider {

    override fun initMain(wrapper: MediationWrapper) {
        // Reports success immediately, without calling into the ad SDK.
        wrapper.onInitialized(true)
    }

    override fun isEarlyInit() = false

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
    }

    override fun getVersionAndVerify(): String {
        return "19.4.0"
    }

    override fun getRequiredVersion(): String = ""

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdManagerBannerAgent(
            info.getString(
                "banner_AdUnit",
                "/6499/example/banner",
                null
            )
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdManagerInterstitialAgent(
            info.getString(
                "inter_AdUnit",
                "/6499/example/interstitial",
                null
            )
        )
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // The key and fallback path follow the same pattern as the other formats.
        return AdMobProvider.AdManagerRewardedAgent(
            info.getString(
                "reward_AdUnit",
                "/6499/example/rewarded-video",
                null
            ), true
        )
    }

    /**
     * Implementing () -> Unit lets the agent itself be posted to CASHandler.main, which then runs
     * invoke.
     */
    private class AdManagerBannerAgent(
        private val adUnitId: String
    ) : MediationBannerAgent(false, 3),
        () -> Unit {

        /**
         * Built once per agent and reattached to the view on every load.
         */
        private val adListener = AdMobProvider.AdListenerAdapter(this)
        private var bannerView: PublisherAdView? = null

        override fun requestAd() {
            val view = view

            // A view is rebuilt only when none exists or the requested size differs from
            // loadedSize. An existing same-size view that is already ready reports loaded at once,
            // with no new request.
            if (view == null || loadedSize != size) {
                disposeAd()
                loadedSize = size
                // The view is bound to the context of the current CASWeakActivity instance.
                val context = CASWeakActivity.instance!!.context
                val ad = PublisherAdView(context)
                bannerView = ad
                ad.setBackgroundColor(Color.TRANSPARENT)
                ad.setAdSizes(AdMobProvider.AdRequestBuilder.createAdSize(size))
                ad.adUnitId = adUnitId
            } else if (isAdReady()) {
                onAdLoaded()
                return
            }
            // Load the ad on the main thread
            CASHandler.main(0, this)
            // Recomputed on every request and every show, so a changed refresh interval applies
            // without rebuilding the view.
            isRefreshable = adSettings.bannerRefreshInterval != 30
            super.requestAd()
        }

        override fun showAd() {
            isRefreshable = adSettings.bannerRefreshInterval != 30
            super.showAd()
            // Resumes the view that invoke or hideAd paused; the view must come from an earlier
            // requestAd.
            view!!.resume()
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override fun disposeAd() {
            // The base class is disposed first. Then the view goes to destroyMainThread, which
            // calls back into onDestroyMainThread. Clearing bannerView makes the view getter
            // return null, so the next requestAd builds a fresh view.
            super.disposeAd()
            destroyMainThread(view)
            bannerView = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // Only a PublisherAdView target is destroyed here.
            if (target is PublisherAdView) {
                target.destroy()
            }
        }

        override fun invoke() {
            // Request ad on main thread from handler
            try {
                val view = view!!
                // The view stays paused while loading until showAd resumes it.
                view.pause()
                view.adListener = adListener
                view.loadAd(AdMobProvider.AdRequestBuilder.createAdRequest(adSettings))
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override val view: PublisherAdView? get() {
            return bannerView
        }

        override fun getVersionInfo(): String {
            return "19.4.0"
        }
    }

    private class AdManagerInterstitialAgent(
        private val adUnitId: String
    ) : MediationAgent(), () -> Unit {

        private var interstitialAd: PublisherInterstitialAd? = null
        private val adListener = AdMobProvider.AdListenerAdapter(this)

        override fun requestAd() {
            // Each request creates a new interstitial object, replacing any earlier one.
            val ad = PublisherInterstitialAd(CASWeakActivity.instance?.context)
            ad.adUnitId = adUnitId
            interstitialAd = ad
            // Load the ad on the main thread after a 30 ms delay
            CASHandler.main(30, this)
        }

        override fun showAd() {
            // Expects an object created by an earlier requestAd.
            interstitialAd!!.show()
        }

        override fun invoke() {
            // Request ad on main thread from handler
            try {
                val ad = interstitialAd!!
                ad.adListener = adListener
                ad.loadAd(AdMobProvider.AdRequestBuilder.createAdRequest(adSettings))
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun getVersionInfo(): String {
            return "19.4.0"
        }

        override fun isAdCached(): Boolean {
            // A missing interstitial object counts as not cached, whatever the base class reports.
            return interstitialAd != null && super.isAdCached()
        }

        override fun isAdReady(): Boolean {
            return interstitialAd != null && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            // Returns false when there is no interstitial object and true only when the SDK
            // reports it loaded.
            return interstitialAd?.isLoaded == true
        }
    }

}
