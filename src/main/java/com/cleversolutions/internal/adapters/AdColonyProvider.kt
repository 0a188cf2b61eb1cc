/*
 * Adapts the AdColony SDK to the mediation framework: prepareSettings collects the zone IDs and
 * app ID, and initMain then configures the SDK with all of those zones at once. The provider
 * creates one banner agent and interstitial agents per request. Each agent owns a listener that
 * forwards SDK events only when the event's zone matches the agent's zone. Rewarded agents are
 * also registered by zone, so the SDK's single global reward callback can be routed to the right
 * agent. Privacy options are set at configuration and reapplied whenever the settings raise a
 * consent change.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Point
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity

class AdColonyProvider : MediationProvider, AdsSettings.OptionsListener, AdColonyRewardListener {

    override fun getVersionAndVerify(): String = "4.2.4"
    override fun getRequiredVersion(): String = ""

    /**
     * Default values used both when parsing info and as the fallback zone IDs for agents. initMain
     * also compares the app ID against this default.
     */
    private val params = AdColonyParams(
        "YOUR_ADCOLONY_APP_ID",
        "YOUR_BANNER_ZONE_ID",
        "YOUR_INTERSTITIAL_ZONE_ID",
        "YOUR_REWARDED_ZONE_ID"
    )

    override fun isEarlyInit(): Boolean =
        false

    /**
     * Zone IDs passed to AdColony.configure; as a set, a zone used for several formats is listed
     * once.
     */
    private val zones = HashSet<String>()
    /**
     * Holds only rewarded agents, keyed by zone, so onReward can find the agent that earned the
     * reward.
     */
    private val agentsByZone = LinkedHashMap<String, AdColonyInterstitialAgent>()

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // The local params shadows the field here; fields missing from info take the defaults from
        // the field.
        val params = info.parse(AdColonyParams::class.java, params)
        // Empty zone IDs are skipped, so a format with no zone adds nothing to configure.
        if (params.banner_Id.isNotEmpty())
            zones.add(params.banner_Id)
        if (params.inter_Id.isNotEmpty())
            zones.add(params.inter_Id)
        if (params.reward_Id.isNotEmpty())
            zones.add(params.reward_Id)
        // An app ID already set on the wrapper wins over the parsed one.
        if (wrapper.appID.isEmpty()) {
            wrapper.appID = params.appId
        }
    }

    /**
     * Needs prepareSettings to have run first, since it fills zones and may set the wrapper's app
     * ID.
     */
    override fun initMain(wrapper: MediationWrapper) {
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not found")
            return
        }
        if (zones.isEmpty()) {
            wrapper.onInitialized(false, "Have no zones")
            return
        }
        val activity = CASWeakActivity.get()
        // Registers for option changes so the GDPR and CCPA handlers below can update the SDK
        // later.
        wrapper.settings.optionChangedEvent.add(this)
        val options = AdColonyAppOptions()
        // Test mode is on for demo mode and also when the app ID is still the default value from
        // params.
        options.setTestModeEnabled(wrapper.isDemoAdMode || wrapper.appID == params.appId)

        // Nullable consent maps to two settings: null means the framework is not required and the
        // string is "0"; true gives required with "1"; false gives required with "0".
        val consent = wrapper.settings.consent
        options.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, consent != null)
        options.setPrivacyConsentString(AdColonyAppOptions.GDPR, if (consent == true) "1" else "0")

        val doNotSell = wrapper.settings.doNotSell
        options.setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, doNotSell != null)
        // The string is "1" only when doNotSell is false; null or true both give "0".
        options.setPrivacyConsentString(AdColonyAppOptions.CCPA, if (doNotSell == false) "1" else "0")

        options.setKeepScreenOn(true)
        // All collected zones must be passed here, before any agent requests an ad in them.
        val configure = AdColony.configure(activity.application, options, wrapper.appID, *zones.toTypedArray())
        // One global reward listener serves every rewarded zone; see onReward.
        AdColony.setRewardListener(this)
        // A successful configure defers the final init result to a later onInitialized call
        // instead of reporting success here.
        if (configure) {
            wrapper.onInitializeDelayed()
        } else {
            wrapper.onInitialized(false, "Internal Error on Configuration")
        }
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {}

    /**
     * Does nothing until the SDK returns app options, which happens only after configure; the
     * options are then edited and written back as a whole.
     */
    override fun onGDPRStateChanged(consent: Boolean?) {
        AdColony.getAppOptions()?.let {
            it.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, consent != null)
            it.setPrivacyConsentString(AdColonyAppOptions.GDPR, if (consent == true) "1" else "0")
            AdColony.setAppOptions(it)
        }
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        AdColony.getAppOptions()?.let {
            it.setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, doNotSell != null)
            it.setPrivacyConsentString(AdColonyAppOptions.CCPA, if (doNotSell == false) "1" else "0")
            AdColony.setAppOptions(it)
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onDebugModeChanged(debug: Boolean) {}

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdColonyBannerAgent(info.getString("banner_Id", params.banner_Id, null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdColonyInterstitialAgent(info.getString("inter_Id", params.inter_Id, null), false)
    }

    /**
     * Throws if the zone already has a rewarded agent, since agentsByZone can route rewards to
     * only one agent per zone.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent {
        val zone = info.getString("reward_Id", params.reward_Id, null)
        if (agentsByZone.containsKey(zone)) {
            throw Exception("Placement already exist")
        }
        return AdColonyInterstitialAgent(zone, true).also {
            agentsByZone[zone] = it
        }
    }

    /**
     * Rewards for zones with no registered agent, such as plain interstitial zones, find nothing
     * in the map and are dropped.
     */
    override fun onReward(reward: AdColonyReward?) {
        if (reward == null) return
        if (reward.success()) {
            agentsByZone[reward.zoneID]?.onAdCompleted()
        } else {
            agentsByZone[reward.zoneID]?.log("Reward not received")
        }
    }

    /**
     * Ignores events for zones other than its agent's zone.
     */
    private class AdColonyBannerListener(
        private val agent: AdColonyBannerAgent
    ) : AdColonyAdViewListener() {

        override fun onRequestFilled(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                // Any earlier view is detached before the new one is stored.
                agent.detachView()
                agent.setAdView(ad)
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.setAdView(null)
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onOpened(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                agent.onAdShown()
            }
        }

        override fun onClosed(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                agent.onAdClosed()
            }
        }

        /**
         * Leaving the application counts as the click; onClicked below only logs.
         */
        override fun onLeftApplication(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId) {
                agent.onAdClicked()
            }
        }

        override fun onClicked(ad: AdColonyAdView?) {
            agent.log("On Ad Clicked event")
        }
    }

    /**
     * Keeps at most one AdColonyAdView, which is replaced on fill and destroyed on refresh or
     * dispose.
     */
    private class AdColonyBannerAgent(val zone: String) : MediationBannerAgent() {

        override fun getVersionInfo(): String = "4.2.4"
        private val listener = AdColonyBannerListener(this)
        private var adView: AdColonyAdView? = null

        /**
         * The current view is destroyed before the base refresh runs, so a refresh always needs a
         * new fill.
         */
        override fun onRefreshed(): Float {
            disposeAd()
            return super.onRefreshed()
        }

        override fun requestAd() {
            // A size is chosen again only when the requested size changed or no index was picked
            // yet; with no close size it returns without a load callback.
            if (loadedSize != size || loadedSizeIndex < 0) {
                // Index order matches the AdColonyAdSize mapping below
                val closestIndex = findClosestSize(arrayOf(
                    Point(320, 50),
                    Point(728, 90),
                    Point(300, 250),
                    Point(160, 600)
                ))
                if (closestIndex < 0) return
            }

            // A view that is still ready reports loaded without a new request.
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            // Example: a 300x250 request picks index 2, which maps to MEDIUM_RECTANGLE.
            val adSize = when (loadedSizeIndex) {
                0 -> AdColonyAdSize.BANNER
                1 -> AdColonyAdSize.LEADERBOARD
                2 -> AdColonyAdSize.MEDIUM_RECTANGLE
                3 -> AdColonyAdSize.SKYSCRAPER
                else -> {
                    onAdWrongSize()
                    return
                }
            }
            // A request the SDK refuses fails at once; otherwise the result arrives through the
            // listener.
            if (!AdColony.requestAdView(zone, listener, adSize)) {
                onAdFailedToLoad("Failed request")
            }
            // Runs even after a failed request.
            super.requestAd()
        }

        override val view: AdColonyAdView?
            get() = adView

        fun setAdView(ad: AdColonyAdView?) {
            adView = ad
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view is read before setAdView(null) clears it; reversing these would pass null
            // for destruction.
            destroyMainThread(view)
            setAdView(null)
        }

        /**
         * Destroys only AdColonyAdView targets, then hands the target to the base class.
         */
        override fun onDestroyMainThread(target: Any) {
            if (target is AdColonyAdView) {
                target.destroy()
            }
            super.onDestroyMainThread(target)
        }
    }

    private class AdColonyInterstitialCallbacks(
        private val agent: AdColonyInterstitialAgent
    ) : AdColonyInterstitialListener() {

        /**
         * For a rewarded agent the zone must be a rewarded zone; if not, the load fails with a
         * 600f argument and the ad is not stored. An unknown zone (null) passes.
         */
        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (agent.unmapIfOwned() == ad?.zoneID) {
                if (agent.unmapNetwork()) {
                    val zone = AdColony.getZone(agent.unmapIfOwned())
                    if (zone != null && !zone.isRewarded) {
                        agent.onAdFailedToLoad("Zone used for rewarded video is not a rewarded video zone", 600f)
                        return
                    }
                }
                agent.setInterstitial(ad)
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.unmapIfOwned() == zone?.zoneID) {
                agent.setInterstitial(null)
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (agent.unmapIfOwned() == ad?.zoneID) {
                agent.onAdShown()
            }
        }

        /**
         * An expiring ad is dropped and reported as a load failure with a 1f argument.
         */
        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (agent.unmapIfOwned() == ad?.zoneID) {
                agent.setInterstitial(null)
                agent.onAdFailedToLoad("Content expiring", 1f)
            }
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (agent.unmapIfOwned() == ad?.zoneID) {
                agent.onAdClosed()
            }
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (agent.unmapIfOwned() == ad?.zoneID) {
                agent.onAdClicked()
            }
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            agent.log("On Ad Clicked event")
        }
    }

    /**
     * One instance serves one zone; the rewarded flag decides whether the rewarded-zone check runs
     * and whether the provider registers it for rewards.
     */
    private class AdColonyInterstitialAgent(
        private val zone: String,
        private val rewarded: Boolean
    ) : MediationAgent() {

        override fun getVersionInfo(): String = "4.2.4"
        private val listener = AdColonyInterstitialCallbacks(this)

        fun unmapNetwork() = rewarded

        fun unmapIfOwned() = zone

        private var interstitial: AdColonyInterstitial? = null

        /**
         * Cached only while an interstitial object is held and the base check also passes.
         */
        override fun isAdCached(): Boolean =
            interstitial != null && super.isAdCached()

        /**
         * Adds network connectivity to the base readiness check.
         */
        override fun isAdReady(): Boolean =
            super.isAdReady() && CASHandler.isNetworkConnected()

        /**
         * A refused request fails at once; otherwise a callback fills or clears the interstitial.
         */
        override fun requestAd() {
            if (!AdColony.requestInterstitial(zone, listener)) {
                onAdFailedToLoad("Failed request")
            }
        }

        override fun showAd() {
            if (!interstitial!!.show())
                throw Exception("Show failed. Look at AdColony console for details.")
        }

        fun setInterstitial(ad: AdColonyInterstitial?) {
            interstitial = ad
        }

        /**
         * Destroys the SDK object and clears the reference before the base dispose.
         */
        override fun disposeAd() {
            interstitial?.destroy()
            interstitial = null
            super.disposeAd()
        }
    }
}
