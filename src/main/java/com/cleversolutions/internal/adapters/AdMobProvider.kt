/*
 * Bridges Google Mobile Ads to the mediation agents. The provider builds banner, interstitial and
 * rewarded agents, each reading its ad unit from the settings entry by key. Every agent creates
 * its SDK object in requestAd() and then posts itself to the main thread, where invoke() builds
 * and sends the load request. Load and show events come back through AdListenerAdapter or the
 * rewarded callbacks and become agent calls. AdRequestBuilder applies the privacy and audience
 * settings to the process-wide configuration before each request.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import android.os.Bundle
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Adapter of Google AdMob; the Ad Manager adapter shares its listener, request builder and
 * rewarded agent.
 */
class AdMobProvider : MediationProvider {

    override fun getRequiredVersion(): String = "19.4.0"

    override fun isEarlyInit(): Boolean = false

    override fun getVersionAndVerify(): String = "19.4.0"

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {}

    override fun initMain(wrapper: MediationWrapper) {
        // Success is reported as soon as MobileAds.initialize returns. CASWeakActivity.instance
        // must already be set, or the !! throws, which NetworkFactory turns into a failed
        // initialization.
        MobileAds.initialize(CASWeakActivity.instance!!.context)
        wrapper.onInitialized(true)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent =
        AdMobBannerAgent(info.getString("banner_AdUnit", "ca-app-pub-3940256099942544/6300978111", null))

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        AdMobInterstitialAgent(info.getString("inter_AdUnit", "ca-app-pub-3940256099942544/1033173712", null))

    override fun initRewarded(info: MediationInfo): MediationAgent =
        AdManagerRewardedAgent(info.getString("reward_AdUnit", "ca-app-pub-3940256099942544/5224354917", null), false)

    /**
     * Passes the ad's events on to the agent. "No fill" (code 3) waits the usual delay.
     */
    class AdListenerAdapter(private val agent: MediationAgent) : AdListener() {
        override fun onAdLoaded() = agent.onAdLoaded()

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Code 3 is passed on as the text "No Fill"; any other code passes the SDK's own
            // message.
            if (error.code == 3) agent.onAdFailedToLoad("No Fill")
            else agent.onAdFailedToLoad(error.message)
        }

        // Opening the ad is what counts as shown for the agent.
        override fun onAdOpened() = agent.onAdShown()

        override fun onAdClosed() = agent.onAdClosed()

        override fun onAdClicked() = agent.onAdClicked()
    }

    object AdRequestBuilder {
        fun createAdSize(size: AdSize): com.google.android.gms.ads.AdSize =
            com.google.android.gms.ads.AdSize(size.width, size.height)

        /**
         * Both builders call configure() first because the request configuration is process-wide,
         * so it must match the current settings before every load; they differ only in request
         * class, Ad Manager or AdMob.
         */
        fun createAdRequest(settings: AdsSettings): PublisherAdRequest {
            configure(settings)
            return PublisherAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, createExtras(settings)).build()
        }

        fun createAdMobRequest(settings: AdsSettings): AdRequest {
            configure(settings)
            return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, createExtras(settings)).build()
        }

        /** No consent asks for non-personalized ads, a CCPA opt-out for restricted data processing. */
        private fun createExtras(settings: AdsSettings) = Bundle().apply {
            // Only an explicit false consent and an explicit true doNotSell add extras. For
            // example, consent unset with doNotSell true yields just rdp=1.
            if (settings.consent == false) putString("npa", "1")
            if (settings.doNotSell == true) putInt("rdp", 1)
        }

        /** The audience tag and the test devices hold for every request of the SDK. */
        private fun configure(settings: AdsSettings) {
            // Each call replaces the whole configuration, so the child tag and the test devices
            // are set again from the settings every time.
            MobileAds.setRequestConfiguration(RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(when (settings.isTaggedForChildren) {
                    true -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                    false -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                    null -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
                })
                .setTestDeviceIds(settings.testDeviceIDs.toList())
                .build())
        }
    }

    /**
     * Rewarded ad of AdMob, or of Ad Manager when [isAdManager].
     */
    class AdManagerRewardedAgent(
        private val adUnitId: String,
        private val isAdManager: Boolean
    ) : MediationAgent(), () -> Unit {
        /**
         * A new ad object is made on each requestAd, so the previous one is dropped.
         */
        private var rewardedAd: RewardedAd? = null

        private val loadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() = onAdLoaded()

            override fun onRewardedAdFailedToLoad(error: LoadAdError) {
                onAdFailedToLoad(if (error.code == 3) "No Fill" else error.message)
            }
        }

        private val showCallback = object : RewardedAdCallback() {
            override fun onRewardedAdOpened() = onAdShown()

            override fun onUserEarnedReward(reward: RewardItem) = onAdCompleted()

            override fun onRewardedAdClosed() = onAdClosed()

            override fun onRewardedAdFailedToShow(error: com.google.android.gms.ads.AdError) {
                showFailed(error.message, -1)
            }
        }

        override fun getVersionInfo(): String = "19.4.0"

        override fun requestAd() {
            rewardedAd = RewardedAd(CASWeakActivity.instance!!.context, adUnitId)
            // The load is deferred to the main thread; the agent itself is the posted job, running
            // invoke().
            CASHandler.main(0, this)
        }

        override fun invoke() {
            try {
                // Any failure while building or sending the request, including a missing ad
                // object, becomes a load failure with the exception's message.
                val ad = rewardedAd!!
                if (isAdManager) ad.loadAd(AdRequestBuilder.createAdRequest(adSettings), loadCallback)
                else ad.loadAd(AdRequestBuilder.createAdMobRequest(adSettings), loadCallback)
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        /**
         * The agent counts as cached or ready only once requestAd has made the ad object;
         * readiness itself is checked on the main thread through isAdReadyMainThread.
         */
        override fun isAdCached(): Boolean = rewardedAd != null && super.isAdCached()

        override fun isAdReady(): Boolean = rewardedAd != null && checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean = rewardedAd?.isLoaded == true

        override fun showAd() {
            // requestAd must have run first; otherwise the !! throws.
            rewardedAd!!.show(CASWeakActivity.get(), showCallback)
        }
    }

    private class AdMobInterstitialAgent(private val adUnitId: String) : MediationAgent(), () -> Unit {
        private var interstitialAd: InterstitialAd? = null

        override fun getVersionInfo(): String = "19.4.0"

        override fun requestAd() {
            val ad = InterstitialAd(CASWeakActivity.instance!!.context)
            ad.setAdUnitId(adUnitId)
            ad.setAdListener(AdListenerAdapter(this))
            interstitialAd = ad
            CASHandler.main(0, this)
        }

        override fun invoke() {
            try {
                // Interstitials always send the AdMob request class.
                interstitialAd!!.loadAd(AdRequestBuilder.createAdMobRequest(adSettings))
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun isAdCached(): Boolean = interstitialAd != null && super.isAdCached()

        override fun isAdReady(): Boolean = interstitialAd != null && checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean = interstitialAd?.isLoaded == true

        override fun showAd() {
            interstitialAd!!.show()
        }
    }

    private class AdMobBannerAgent(private val adUnitId: String) : MediationBannerAgent(), () -> Unit {
        override var view: AdView? = null

        override fun getVersionInfo(): String = "19.4.0"

        override fun requestAd() {
            // The view is rebuilt only when there is none or the wanted size differs from the
            // loaded one. For example, switching to another size disposes the old AdView and
            // builds a new one, while the same size reloads the existing view.
            if (view == null || loadedSize != size) {
                // disposeAd passes the old view to destroyMainThread and clears the field;
                // onDestroyMainThread then calls destroy on it.
                disposeAd()
                loadedSize = size
                val ad = AdView(CASWeakActivity.instance!!.context)
                ad.setBackgroundColor(Color.TRANSPARENT)
                ad.setAdSize(AdRequestBuilder.createAdSize(size))
                ad.setAdUnitId(adUnitId)
                ad.setAdListener(AdListenerAdapter(this))
                view = ad
            }
            CASHandler.main(0, this)
            super.requestAd()
        }

        override fun invoke() {
            try {
                view!!.loadAd(AdRequestBuilder.createAdMobRequest(adSettings))
            } catch (e: Throwable) {
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun showAd() {
            // showAd resumes the AdView and hideAd pauses it, so a hidden banner's view stays
            // paused.
            super.showAd()
            view?.resume()
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        /**
         * Only AdView targets get destroy(); any other target is left to the base class.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is AdView) target.destroy()
        }
    }
}
