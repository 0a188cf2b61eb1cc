/*
 * Connects an ad mediation layer to the InMobi SDK: the provider reads account and placement
 * settings, starts the SDK, passes privacy and debug options on to it, and builds banner,
 * interstitial and rewarded agents. Each agent creates its InMobi ad object once and reuses it,
 * and the load itself runs from invoke through CASHandler.main. A listener per agent turns SDK
 * callbacks into agent events, and handleRequestStatus is the shared mapping for failures. For RTB
 * placements loading takes two requests: the first preloads to learn the bid and sets fetchReady,
 * and the next completes the load with preloadManager.load().
 */
package com.cleversolutions.internal.adapters

import android.widget.FrameLayout
import android.widget.LinearLayout
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import org.json.JSONObject

class InMobiProvider : MediationProvider, AdsSettings.OptionsListener,
        SdkInitializationListener, () -> Unit {

    /**
     * Set by initMain and read later by invoke and onInitializationComplete, so initMain must run
     * before either of them.
     */
    private var wrapper: MediationWrapper? = null
    /**
     * Once a prepareSettings call sees the matching key, the flag stays true; a later call without
     * the key does not clear it.
     */
    private var bannerRtb = false
    private var interRtb = false
    private var rewardRtb = false

    override fun getVersionAndVerify(): String {
        return InMobiSdk.getVersion()
    }

    override fun getRequiredVersion(): String {
        return "9.0.9"
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // An account ID that is already present is kept; only an empty or null one is filled from
        // the AccountID setting.
        if (wrapper.appID.isNullOrEmpty()) {
            wrapper.appID = info.getString("AccountID", "YOUR_INMOBI_ACCOUNT_ID", "")
        }
        if (!bannerRtb && info.settings.contains("banner_rtb")) {
            bannerRtb = true
        }
        if (!interRtb && info.settings.contains("inter_rtb")) {
            interRtb = true
        }
        if (!rewardRtb && info.settings.contains("reward_rtb")) {
            rewardRtb = true
        }
    }

    /**
     * With no account ID the method reports a failed init and returns before registering for
     * option changes or scheduling the SDK start.
     */
    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper

        if (wrapper.appID.isNullOrEmpty()) {
            wrapper.onInitialized(false, "Empty account ID")
            return
        }
        // Registers first and then pushes the current values, so the SDK gets debug, mute and
        // child settings before init and any later change through the listener.
        wrapper.settings.optionChangedEvent.add(this)
        onDebugModeChanged(wrapper.settings.debugMode)
        onMuteAdSoundsChanged(wrapper.settings.mutedAdSounds)
        onTaggedForChildrenChanged(wrapper.settings.isTaggedForChildren)
        // Hands this provider to CASHandler.main with 0L, which leads to invoke below doing the
        // actual SDK start.
        CASHandler.main(0L, this)
    }

    // INITIALIZATION CALL
    override fun invoke() {
        val context = CASWeakActivity.instance?.context
        if (context == null) {
            wrapper!!.onInitialized(false, "Context is null")
            return
        }
        // A null consent value gives a null JSON object, so init is then called with no GDPR
        // object at all.
        InMobiSdk.init(
            context,
            wrapper!!.appID,
            gdprConsentJson(wrapper?.settings?.consent),
            this
        )
    }

    override fun onInitializationComplete(error: Error?) {
        // Reports success only when the SDK hands back no error; on failure the error's message is
        // passed, or an empty string if it has none.
        wrapper?.onInitialized(error == null, error?.localizedMessage ?: "")
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
        if (consent == null)
            InMobiSdk.updateGDPRConsent(null)
        else InMobiSdk.updateGDPRConsent(gdprConsentJson(consent))
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {

    }

    override fun onDebugModeChanged(debug: Boolean) {
        InMobiSdk.setLogLevel(
            if (debug) InMobiSdk.LogLevel.DEBUG
            else InMobiSdk.LogLevel.NONE
        )
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        InMobiSdk.setApplicationMuted(muted)
    }

    /**
     * Only true changes anything; false or null return early and leave whatever age group and
     * education were set before.
     */
    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {
        if (forChildren != true)
            return

        InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
        InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
    }

    /**
     * For example, true yields {"gdpr_consent_available": true, "gdpr": "1"} and false yields the
     * same object with false; null yields no object.
     */
    private fun gdprConsentJson(gdprConsent: Boolean?): JSONObject? {
        if (gdprConsent == null)
            return null
        return JSONObject().apply {
            put("gdpr_consent_available", gdprConsent)
            put("gdpr", "1")
        }
    }

    // AD BUILDER

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // The RTB flag chooses both the key the placement ID is read from and how the agent loads,
        // so the two always agree.
        return InMobiBannerAgent(
            info.getLong(
                if (bannerRtb) "banner_rtb" else "banner_PlacementID",
                1577468841783,
                null
            ), this, bannerRtb
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InMobiInterstitialAgent(
            info.getLong(
                if (interRtb) "inter_rtb" else "inter_PlacementID",
                1576410358991,
                null
            ), this, interRtb
        )
    }

    /**
     * Rewarded ads reuse the interstitial agent; the reward arrives through onRewardsUnlocked in
     * the interstitial listener.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent {
        return InMobiInterstitialAgent(
            info.getLong(
                if (rewardRtb) "reward_rtb" else "reward_PlacementID",
                1577998275231,
                null
            ), this, rewardRtb
        )
    }

    /**
     * A REPETITIVE_LOAD status is reported as a successful load rather than a failure. Some codes
     * also pass a second float argument (5f or 10f). A null status falls to the else branch with a
     * null message.
     */
    fun handleRequestStatus(agent: MediationAgent, status: InMobiAdRequestStatus?) {
        when (status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL ->
                agent.onAdFailedToLoad("No Fill")
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST ->
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 5f)
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED ->
                agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD ->
                agent.onAdLoaded()
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT ->
                agent.onAdFailedToLoad("Poor internet connection", 10f)
            else -> agent.onAdFailedToLoad(status?.message)
        }
    }

    /**
     * Owns one InMobiBanner, created on the first load and wrapped in a FrameLayout that serves as
     * the agent's view.
     */
    private class InMobiBannerAgent(
        private val placementId: Long,
        provider: InMobiProvider,
        private val rtb: Boolean
    ) : MediationBannerAgent(), () -> Unit {

        private val listener = InMobiBannerListener(this, provider)
        private var banner: InMobiBanner? = null
        private var holder: FrameLayout? = null
        /**
         * True after an RTB fetch returned a positive bid, so the next load calls
         * preloadManager.load() instead of preloading again.
         */
        private var fetchReady = false

        override fun requestAd() {
            if (!validateSize()) return
            // A banner that is already ready is reported as loaded at once, with no new SDK
            // request.
            if (isAdReady()) {
                onAdLoaded()
            } else {
                // The load is scheduled before super.requestAd() runs.
                CASHandler.main(0L, this)
                super.requestAd()
            }
        }

        override fun invoke() {
            loadBanner()
        }

        private fun loadBanner() {
            try {
                var ad = banner
                if (ad == null) {
                    val activity = CASWeakActivity.get()
                    ad = InMobiBanner(activity, placementId)
                    // Auto refresh is turned off in the SDK, so every new banner comes from a
                    // request made through this agent.
                    ad.setEnableAutoRefresh(false)
                    ad.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
                    ad.setListener(listener)
                    banner = ad

                    ad.layoutParams = LinearLayout.LayoutParams(
                        size.widthPixels(ad.context),
                        size.heightPixels(ad.context)
                    )

                    // The holder is given the banner's exact pixel size, so the view handed out
                    // matches the size validated in requestAd.
                    val holder = FrameLayout(activity)
                    holder.layoutParams = FrameLayout.LayoutParams(
                        ad.layoutParams.width, ad.layoutParams.height
                    )
                    holder.addView(ad)
                    setView(holder)

                    // A freshly built banner has no fetched bid yet, so RTB must start with a
                    // preload.
                    fetchReady = false
                }

                // The coppa extra is set again on every load, so a changed child flag reaches the
                // next request; when the flag is null no extras are set.
                adSettings.isTaggedForChildren?.let { tagged ->
                    val extras = HashMap<String, String>()
                    extras["coppa"] = if (tagged) "1" else "0"
                    ad.setExtras(extras)
                }

                if (rtb) {
                    if (fetchReady) {
                        ad.preloadManager.load()
                    } else {
                        ad.preloadManager.preload()
                    }
                } else {
                    ad.load()
                }
            } catch (e: Throwable) {
                // Dropping the banner and its view makes the next load build a fresh banner
                // instead of reusing one that failed.
                banner = null
                setView(null)
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun onRefreshed(): Float {
            // After a refresh the old bid is no longer valid, so an RTB banner starts again from a
            // preload.
            fetchReady = false
            return super.onRefreshed()
        }

        override fun getVersionInfo(): String {
            return InMobiSdk.getVersion()
        }

        fun setView(view: FrameLayout?) {
            holder = view
        }

        override val view: FrameLayout? get() = holder

        /**
         * Clears the banner, view and bid state, so a later requestAd starts from scratch as if
         * the agent were new.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(banner)
            setView(null)
            banner = null
            fetchReady = false
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // Only InMobiBanner targets are destroyed here; anything else is left to the base
            // class.
            if (target is InMobiBanner) target.destroy()
        }

        fun setFetchReady(ready: Boolean) {
            fetchReady = ready
        }

        fun isRtb(): Boolean {
            return rtb
        }
    }

    /**
     * Serves interstitial and rewarded placements with a single InMobiInterstitial that is reused
     * across requests.
     */
    private class InMobiInterstitialAgent(
        private val placementId: Long,
        provider: InMobiProvider,
        private val rtb: Boolean
    ) : MediationAgent(), () -> Unit {

        private val listener = InMobiInterstitialListener(this, provider)
        private var interstitial: InMobiInterstitial? = null
        private var fetchReady = false

        override fun getVersionInfo(): String {
            return InMobiSdk.getVersion()
        }

        override fun isAdReadyMainThread(): Boolean {
            return interstitial?.isReady() == true
        }

        override fun isAdReady(): Boolean {
            // Without an ad object nothing is ready; otherwise readiness comes from
            // checkAdReadyMainThread, which can reach isAdReadyMainThread and the SDK's isReady.
            return interstitial != null && checkAdReadyMainThread()
        }

        override fun isAdCached(): Boolean {
            return interstitial != null && super.isAdCached()
        }

        fun isRtb(): Boolean {
            return rtb
        }

        override fun requestAd() {
            // requestAd creates and stores the ad object before the scheduled loadInterstitial
            // runs, which is why that method can read it with a non-null assertion.
            val ad = interstitial ?: InMobiInterstitial(
                CASWeakActivity.get(),
                placementId, listener
            ).also {
                interstitial = it
            }
            adSettings.isTaggedForChildren?.let { tagged ->
                val extras = HashMap<String, String>()
                extras["coppa"] = if (tagged) "1" else "0"
                ad.setExtras(extras)
            }
            CASHandler.main(0L, this)
        }

        override fun invoke() {
            loadInterstitial()
        }

        private fun loadInterstitial() {
            try {
                val ad = interstitial!!
                if (rtb) {
                    if (fetchReady) {
                        ad.preloadManager.load()
                    } else {
                        ad.preloadManager.preload()
                    }
                } else {
                    ad.load()
                }
            } catch (e: Throwable) {
                // Unlike the banner, a failed load keeps the ad object, so the next request reuses
                // it.
                onAdFailedToLoad(e.localizedMessage)
            }
        }

        override fun showAd() {
            // Showing requires an earlier requestAd, because the ad object only exists after one.
            interstitial!!.show()
        }

        fun setFetchReady(ready: Boolean) {
            fetchReady = ready
        }
    }

    private class InMobiInterstitialListener(
        private val agent: InMobiInterstitialAgent,
        private val provider: InMobiProvider
    ) : InterstitialAdEventListener() {

        override fun onAdFetchSuccessful(interstitial: InMobiInterstitial, info: AdMetaInfo) {
            // Non-RTB placements ignore fetch results and wait for onAdLoadSucceeded.
            if (agent.isRtb()) {
                val bid: Double = info.bid
                // For example, a bid of 1.25 sets fetchReady, reports 1.25 through onEcpmChanged,
                // and ends this request with "Wait continue" and 0f, so the next request calls
                // preloadManager.load(). A bid of 0.0 fails with no ready flag set.
                if (bid > 0.0) {
                    agent.setFetchReady(true)
                    agent.onEcpmChanged(bid)
                    agent.onAdFailedToLoad("Wait continue", 0f)
                } else {
                    agent.onAdFailedToLoad("Loaded but failed to Fetch CPM")
                }
            }
        }

        override fun onAdLoadSucceeded(interstitial: InMobiInterstitial, info: AdMetaInfo) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(
            interstitial: InMobiInterstitial,
            status: InMobiAdRequestStatus
        ) {
            // A failed load also drops the fetched bid, so the next RTB request goes back to
            // preload.
            agent.setFetchReady(false)
            provider.handleRequestStatus(agent, status)
        }

        override fun onAdFetchFailed(
            interstitial: InMobiInterstitial,
            status: InMobiAdRequestStatus
        ) {
            // Fetch failures matter only on the RTB path, since only that path calls preload.
            if (agent.isRtb()) {
                agent.setFetchReady(false)
                provider.handleRequestStatus(agent, status)
            }
        }

        override fun onAdClicked(interstitial: InMobiInterstitial, params: Map<Any, Any>) {
            agent.onAdClicked()
        }

        override fun onRewardsUnlocked(interstitial: InMobiInterstitial, params: Map<Any, Any>) {
            agent.onAdCompleted()
        }

        override fun onAdDisplayed(interstitial: InMobiInterstitial, info: AdMetaInfo) {
            agent.onAdShown()
        }

        override fun onAdDisplayFailed(interstitial: InMobiInterstitial) {
            // A show failure is reported with the fixed message "Internal" and the code -1L.
            agent.showFailed("Internal", -1L)
        }

        override fun onAdDismissed(interstitial: InMobiInterstitial) {
            // A dismissed ad has used up its bid, so the next RTB request preloads again before it
            // loads.
            agent.setFetchReady(false)
            agent.onAdClosed()
        }
    }

    /**
     * Carries the same fetch-then-load RTB logic as the interstitial listener, but only load,
     * fetch and click events are forwarded for banners.
     */
    private class InMobiBannerListener(
        private val agent: InMobiBannerAgent,
        private val provider: InMobiProvider
    ) : BannerAdEventListener() {

        override fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo) {
            if (agent.isRtb()) {
                val cpm: Double = info.bid
                // For example, a bid of 0.8 marks the banner ready for preloadManager.load() and
                // reports 0.8 as its eCPM. Zero or a negative bid fails the request without
                // setting the flag.
                if (cpm > 0.0) {
                    agent.setFetchReady(true)
                    agent.onEcpmChanged(cpm)
                    agent.onAdFailedToLoad("Wait continue", 0f)
                } else {
                    agent.onAdFailedToLoad("Loaded but failed to Fetch CPM")
                }
            }
        }

        override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            // As for interstitials, the spent bid is dropped, so the next request fetches anew.
            agent.setFetchReady(false)
            provider.handleRequestStatus(agent, status)
        }

        override fun onAdFetchFailed(
            banner: InMobiBanner,
            status: InMobiAdRequestStatus
        ) {
            // Fetch failures are handled only for RTB banners; for others, load failures come
            // through onAdLoadFailed.
            if (agent.isRtb()) {
                agent.setFetchReady(false)
                provider.handleRequestStatus(agent, status)
            }
        }

        override fun onAdClicked(banner: InMobiBanner, params: Map<Any, Any>) {
            agent.onAdClicked()
        }
    }
}
