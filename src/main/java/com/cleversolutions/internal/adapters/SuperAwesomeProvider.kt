/*
 * Adapts the SuperAwesome SDK to the mediation layer by turning MediationInfo settings into
 * banner, interstitial and rewarded agents. Fullscreen agents go into two maps keyed by placement
 * id. The provider is the SDK's shared listener for interstitial and video ads, and onEvent hands
 * each event to the matching agents in both maps. Banner agents build their own SABannerAd views
 * and listen to those views directly. initMain must run before fullscreen events can arrive,
 * because it is where the shared listeners are set.
 */
package com.cleversolutions.internal.adapters

import android.util.Log
import android.view.ViewGroup
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeProvider : MediationProvider, SAInterface {

    /**
     * An interstitial and a rewarded agent may share one placement id, and then both receive that
     * id's events.
     */
    private val interstitials = mutableMapOf<Int, FullscreenAgent>()
    private val rewards = mutableMapOf<Int, FullscreenAgent>()

    /**
     * Throws Error when the placement id already exists in the target map. Test mode is switched
     * on for the whole SAVideoAd or SAInterstitialAd class, so it reaches every agent of that
     * kind.
     */
    private fun createAgent(placementId: Int, isVideo: Boolean, isRewarded: Boolean,
                            enableTestMode: Boolean): FullscreenAgent {
        val agent = FullscreenAgent(placementId, isVideo, isRewarded)
        if (isRewarded) {
            if (rewards.containsKey(placementId))
                throw Error("Placement already exist")
            rewards[placementId] = agent
        } else {
            if (interstitials.containsKey(placementId))
                throw Error("Placement already exist")
            interstitials[placementId] = agent
        }
        if (enableTestMode) {
            if (isVideo) {
                SAVideoAd.enableTestMode()
            } else {
                SAInterstitialAd.enableTestMode()
            }
        }
        return agent
    }

    /**
     * The agent is itself a function, so it can be passed to CASHandler.main and run its load on
     * the main thread.
     */
    private class FullscreenAgent(
            private val placementId: Int,
            private val isVideo: Boolean,
            private val isRewarded: Boolean
    ) : MediationAgent(), () -> Unit {

        /**
         * Shared listener events reach every agent registered for the id, so show-related events
         * count only after this agent's showAd.
         */
        private var showRequested = false

        override fun getVersionInfo(): String = SAVersion.getSDKVersion(null)

        override fun isAdReady(): Boolean = checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean = if (isVideo) {
            SAVideoAd.hasAdAvailable(placementId)
        } else {
            SAInterstitialAd.hasAdAvailable(placementId)
        }

        /**
         * When the SDK already holds an ad, the agent reports it as loaded at once. Otherwise it
         * schedules invoke on the main thread with no delay.
         */
        override fun requestAd() {
            if (isAdReady()) {
                onAdLoaded()
            } else CASHandler.main(0L, this)
        }

        /**
         * A successful or failed load is reported later through the provider's onEvent and
         * dispatchEvent. Only a thrown exception is reported here.
         */
        override fun invoke() {
            try {
                if (isVideo) {
                    SAVideoAd.load(placementId, CASWeakActivity.get())
                } else {
                    SAInterstitialAd.load(placementId, CASWeakActivity.get())
                }
            } catch (t: Throwable) {
                onAdFailedToLoad(t.toString())
            }
        }

        override fun showAd() {
            showRequested = true
            if (isVideo) {
                // Rewarded video hides the close button, while video used as an interstitial keeps
                // it.
                SAVideoAd.setCloseButton(!isRewarded)
                SAVideoAd.play(placementId, CASWeakActivity.get())
            } else {
                SAInterstitialAd.play(placementId, CASWeakActivity.get())
            }
        }

        /**
         * Load events always pass through. Click, show, end, close and show-failure events need
         * showRequested. Close and show failure clear the flag, so later events are ignored until
         * the next showAd. adEnded counts as a completion only for rewarded agents.
         */
        fun dispatchEvent(event: SAEvent?) {
            when (event) {
                SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adClicked -> if (showRequested) onAdClicked()
                SAEvent.adClosed -> if (showRequested) {
                    showRequested = false
                    onAdClosed()
                }
                SAEvent.adFailedToShow -> if (showRequested) {
                    showRequested = false
                    // The new Error supplies a stack trace for the log entry.
                    Log.e("CAS", "Catched " + "SuperAwesome", Error())
                    showFailed("Internal", -1L)
                }
                SAEvent.adShown -> if (showRequested) {
                    onAdShown()
                }
                SAEvent.adEnded -> if (showRequested && isRewarded) {
                    onAdCompleted()
                }
                else -> {
                }
            }
        }

    }


    private class BannerAgent(
            private val placementId: Int,
            private val tabletPlacementId: Int,
            private val mpuPlacementId: Int,
            private val testMode: Boolean
    ) : MediationBannerAgent(), SAInterface {

        /**
         * This random value is given to each banner view as its id.
         */
        private val adSlotId = SAUtils.randomNumberBetween(1000000, 1500000)
        private var bannerView: SABannerAd? = null
        /**
         * Set after each new load so that the next showAd plays the view once.
         */
        private var playOnShow = false

        override val view: SABannerAd? get() {
            return bannerView
        }

        fun setView(banner: SABannerAd?) {
            bannerView = banner
        }

        override fun getVersionInfo() = SAVersion.getSDKVersion(null)

        /**
         * The view is closed on the main thread and the reference is dropped, so view stays null
         * until the next request.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            setView(null)
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is SABannerAd) target.close()
        }

        /**
         * Both the base readiness check and a view with an ad available are required.
         */
        override fun isAdReady(): Boolean {
            if (super.isAdReady()) {
                val ad = view
                return ad != null && ad.hasAdAvailable()
            }
            return false
        }

        override fun requestAd() {
            if (!validateSize()) return
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            // Size index 1 uses the tablet id, 2 uses the MPU id, and any other index uses the
            // standard id. For example, index 2 with banner_mpu set to 0 gives 0, which fails the
            // check below and reports a wrong size.
            val applicationId = when (loadedSizeIndex) {
                1 -> tabletPlacementId
                2 -> mpuPlacementId
                else -> placementId
            }
            if (applicationId < 1) {
                onAdWrongSize()
                return
            }

            // A view left from an earlier request is closed before its place is taken.
            destroyMainThread(view)
            val ad = SABannerAd(CASWeakActivity.get())
            ad.setId(adSlotId)
            ad.setListener(this)
            if (testMode)
                ad.setTestMode(true)
            ad.setColorTransparent()
            ad.layoutParams = ViewGroup.LayoutParams(loadedSize.width,
                    loadedSize.height)
            ad.load(applicationId)
            setView(ad)
            playOnShow = true
            // The base request runs only after the new view is stored and has started loading.
            super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            if (playOnShow) {
                playOnShow = false
                // playOnShow limits play to once per loaded view, however often showAd is called.
                view!!.play(CASWeakActivity.get())
            }
        }

        /**
         * Any of the three placement ids is accepted. Other ids are ignored, because the view only
         * reports on its own load.
         */
        override fun onEvent(placementId: Int, event: SAEvent?) {
            if (this.placementId != placementId && placementId != tabletPlacementId
                    && placementId != mpuPlacementId)
                return
            when (event) {
                SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> onAdLoaded()
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adFailedToShow -> showFailed("Internal", 4000L)
                SAEvent.adClicked -> onAdClicked()
                else -> log("Unknown event: $event")
            }
        }

    }

    /**
     * Reads VERSION_NAME by reflection. Class.forName throws when the SDK class is absent, so
     * verification fails rather than returning a value.
     */
    override fun getVersionAndVerify(): String {
        val buildConfig = Class.forName("tv.superawesome.sdk.BuildConfig")
        return buildConfig.getField("VERSION_NAME")[null] as String
    }

    override fun getRequiredVersion(): String = "7.2.13"

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(1)
    }

    /**
     * Interstitial and video listeners are registered before AwesomeAds.init. Init is then
     * reported to the wrapper as delayed.
     */
    override fun initMain(wrapper: MediationWrapper) {
        val app = CASWeakActivity.get().application
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        AwesomeAds.init(app, wrapper.settings.debugMode)
        wrapper.onInitializeDelayed()
    }

    override fun isEarlyInit(): Boolean = false

    /**
     * A placement id below 1 makes BannerAgent.requestAd report a wrong size for that banner size.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(
                info.getInt("banner_Id", 30471, 0),
                info.getInt("banner_tablet", 30475, 0),
                info.getInt("banner_mpu", 30472, 0),
                info.isDemo()
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val placementId = info.getInt("inter_Id", 30473, null)
        // A positive isInterVideo value makes the interstitial use SAVideoAd instead of
        // SAInterstitialAd.
        val isVideoAd = info.getInt("isInterVideo", 0, 0) > 0
        return createAgent(placementId, isVideoAd,
                false, info.isDemo())
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val placementId = info.getInt("reward_Id", 30479, null)
        // Rewarded ads are always video, with the close button hidden.
        return createAgent(placementId, true,
                true, info.isDemo())
    }

    /**
     * Both maps are checked, so an id registered as both interstitial and rewarded reaches both
     * agents.
     */
    override fun onEvent(placementId: Int, event: SAEvent?) {
        interstitials[placementId]?.dispatchEvent(event)
        rewards[placementId]?.dispatchEvent(event)
    }

}
