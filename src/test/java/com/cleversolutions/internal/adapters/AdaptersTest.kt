/*
 * Runs each ad network through Networks one at a time and checks the callback order each ad type
 * produces, plus the consent, age, mute and debug values the network's SDK holds afterwards. The
 * adapters and the tests both read the one shared CAS.settings object, so each test sets the
 * fields it needs before its first load, and reset() returns them afterwards. The error cases pass
 * a settings JSON that drops or empties one id and expect the agent's error text in place of
 * callbacks.
 */
package com.cleversolutions.internal.adapters

import com.adcolony.sdk.AdColony
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Libraries.CBLogging
import com.cleversolutions.Looping
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdsSettingsImpl
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.kidoz.sdk.api.KidozSDK
import com.startapp.sdk.adsbase.StartAppSDK
import com.unity3d.ads.metadata.MetaData
import com.vungle.warren.Vungle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each network alone in the settings, with its demo ids, through the registry and the managers:
 * the ad types where the adapter's code differs, the privacy and debug options it passes to its
 * SDK, and its error branches.
 */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    /**
     * The cast exposes the writable fields the tests set and reset() clears on this shared object.
     */
    private val settings = CAS.settings as AdsSettingsImpl
    /**
     * Expected callbacks for a fullscreen show: an interstitial reports shown then closed, and a
     * rewarded ad adds complete between them. Banners expect only shown.
     */
    private val interstitial = listOf("shown", "closed")
    private val rewarded = listOf("shown", "complete", "closed")

    /**
     * Settles pending looper work first, so nothing the test queued runs against cleared values.
     * Then it returns each field a test may set to its default, so one network's values do not
     * carry into the next test.
     */
    @After
    fun reset() {
        Looping.settle()
        settings.consent = null
        settings.doNotSell = null
        settings.isTaggedForChildren = null
        settings.mutedAdSounds = false
        settings.debugMode = false
        settings.testDeviceIDs = emptySet()
    }

    @Test
    fun adMob() {
        settings.consent = false
        settings.doNotSell = true
        settings.isTaggedForChildren = true
        settings.testDeviceIDs = setOf("test-device")
        assertEquals(interstitial, Networks("AdMob").loadAndShow(AdType.Interstitial))
        // Extras are read from the last AdRequest built, so this must come right after the
        // interstitial load and before any other AdMob load.
        val extras = AdRequest.last!!.networkExtras[AdMobAdapter::class.java]!!
        // consent=false maps to npa "1" (non-personalised ads) and doNotSell=true maps to rdp 1.
        // The pair checks both in one assertion.
        assertEquals("1" to 1, extras.getString("npa") to extras.getInt("rdp"))
        // Child tagging and test device ids go to the global RequestConfiguration rather than to
        // the request's extras.
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, MobileAds.requestConfiguration.tagForChildDirectedTreatment)
        assertEquals(listOf("test-device"), MobileAds.requestConfiguration.testDeviceIds)
        // A fresh Networks for each type: its constructor clears and refills the registry and
        // builds a new host, so the types share no agents.
        assertEquals(rewarded, Networks("AdMob").loadAndShow(AdType.Rewarded))
        assertEquals(listOf("shown"), Networks("AdMob").loadAndShow(AdType.Banner))
        // an empty ad unit: the agent is not made
        assertEquals(listOf("not loaded: Empty ID"), Networks("AdMob", """{"inter_AdUnit":""}""").loadAndShow(AdType.Interstitial))
    }

    @Test
    fun appLovin() {
        settings.consent = true
        settings.doNotSell = false
        settings.isTaggedForChildren = true
        settings.debugMode = true
        val network = Networks("AppLovin")
        assertEquals(rewarded, network.loadAndShow(AdType.Rewarded))
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent)
        assertEquals(false, AppLovinPrivacySettings.doNotSell)
        assertEquals(true, AppLovinPrivacySettings.isAgeRestrictedUser)
        // later changes reach the SDK too
        settings.consent = false
        settings.mutedAdSounds = true
        assertEquals(false, AppLovinPrivacySettings.hasUserConsent)
        // Muted is read from the SDK instance for this activity. The mutedAdSounds change is
        // expected to reach it without another load.
        assertTrue(AppLovinSdk.getInstance("", AppLovinSdkSettings(), network.activity).settings.isMuted)
        assertEquals(listOf("shown"), Networks("AppLovin").loadAndShow(AdType.Banner))
        // An empty JSON object gives the network no SDK key, so the load ends with this error
        // instead of callbacks.
        assertEquals(listOf("not loaded: SDK Key Not found"), Networks("AppLovin", "{}").loadAndShow(AdType.Interstitial))
    }

    @Test
    fun adColony() {
        settings.consent = true
        val network = Networks("AdColony")
        assertEquals(rewarded, network.loadAndShow(AdType.Rewarded))
        // consent=true is expected as the string "1" under the GDPR key of the app options, not as
        // a boolean.
        assertEquals("1", AdColony.getAppOptions()!!.consent["GDPR"])
        assertEquals(listOf("shown"), Networks("AdColony").loadAndShow(AdType.Banner))
        // Only the interstitial id is given, so the app id lookup fails even though a placement
        // exists.
        assertEquals(listOf("not loaded: App ID Not found"), Networks("AdColony", """{"inter_Id":"z1"}""").loadAndShow(AdType.Interstitial))
    }

    @Test
    fun adManager() {
        settings.consent = false
        // The banner is loaded first here because the npa check below reads the last
        // PublisherAdRequest. AdManager's request carries the same AdMobAdapter extras bundle as
        // AdMob's.
        assertEquals(listOf("shown"), Networks("AdManager").loadAndShow(AdType.Banner))
        assertEquals("1", PublisherAdRequest.last!!.networkExtras[AdMobAdapter::class.java]!!.getString("npa"))
        assertEquals(interstitial, Networks("AdManager").loadAndShow(AdType.Interstitial))
        assertEquals(rewarded, Networks("AdManager").loadAndShow(AdType.Rewarded))
    }

    @Test
    fun chartboost() {
        settings.debugMode = true
        settings.consent = false
        assertEquals(interstitial, Networks("Chartboost").loadAndShow(AdType.Interstitial))
        // debugMode=true is expected as the SDK's ALL logging level.
        assertEquals(CBLogging.Level.ALL, Chartboost.loggingLevel)
        // consent=false is stored as the string "0" under the gdpr key.
        assertEquals("0", Chartboost.consents["gdpr"]!!.consent)
        // Setting consent back to null removes the gdpr entry rather than storing a third value.
        // No new load happens in between, so the change reaches the SDK on its own.
        settings.consent = null
        assertTrue("gdpr" !in Chartboost.consents)
        assertEquals(rewarded, Networks("Chartboost").loadAndShow(AdType.Rewarded))
        assertEquals(listOf("shown"), Networks("Chartboost").loadAndShow(AdType.Banner))
    }

    @Test
    fun inMobi() {
        settings.mutedAdSounds = true
        settings.isTaggedForChildren = true
        assertEquals(rewarded, Networks("InMobi").loadAndShow(AdType.Rewarded))
        // mutedAdSounds reaches the SDK as muted, and isTaggedForChildren reaches it as the
        // BELOW_18 age group.
        assertTrue(InMobiSdk.muted)
        assertEquals(InMobiSdk.AgeGroup.BELOW_18, InMobiSdk.ageGroup)
        assertEquals(listOf("shown"), Networks("InMobi").loadAndShow(AdType.Banner))
        // A placement id alone, given here as a number, leaves the account id empty, and the load
        // fails with that message.
        assertEquals(listOf("not loaded: Empty account ID"), Networks("InMobi", """{"inter_PlacementID":5}""").loadAndShow(AdType.Interstitial))
    }

    @Test
    fun ironSource() {
        settings.doNotSell = true
        settings.consent = true
        assertEquals(interstitial, Networks("IronSource").loadAndShow(AdType.Interstitial))
        // doNotSell travels as the metadata string "true", while consent is checked as a boolean.
        assertEquals("true", IronSource.metaData["do_not_sell"])
        assertEquals(true, IronSource.consent)
        assertEquals(rewarded, Networks("IronSource").loadAndShow(AdType.Rewarded))
        assertEquals(listOf("shown"), Networks("IronSource").loadAndShow(AdType.Banner))
    }

    @Test
    fun kidoz() {
        settings.debugMode = true
        assertEquals(rewarded, Networks("Kidoz").loadAndShow(AdType.Rewarded))
        // debugMode=true is expected to turn on the SDK's logging.
        assertTrue(KidozSDK.loggingEnabled)
        assertEquals(listOf("shown"), Networks("Kidoz").loadAndShow(AdType.Banner))
    }

    @Test
    fun startApp() {
        settings.consent = true
        assertEquals(listOf("shown"), Networks("StartApp").loadAndShow(AdType.Banner))
        // Consent is recorded under the "pas" key. This network is checked for banner and rewarded
        // only.
        assertEquals(true, StartAppSDK.userConsent["pas"])
        assertEquals(rewarded, Networks("StartApp").loadAndShow(AdType.Rewarded))
    }

    @Test
    fun superAwesome() {
        // No settings are changed here. Only the three callback sequences are checked.
        assertEquals(rewarded, Networks("SuperAwesome").loadAndShow(AdType.Rewarded))
        assertEquals(interstitial, Networks("SuperAwesome").loadAndShow(AdType.Interstitial))
        assertEquals(listOf("shown"), Networks("SuperAwesome").loadAndShow(AdType.Banner))
    }

    @Test
    fun unity() {
        settings.consent = true
        settings.doNotSell = true
        assertEquals(interstitial, Networks("Unity").loadAndShow(AdType.Interstitial))
        // consent=true is committed as gdpr.consent true. doNotSell=true is committed as
        // privacy.consent false, the inverse value.
        assertEquals(true, MetaData.committed["gdpr.consent"])
        assertEquals(false, MetaData.committed["privacy.consent"])
        assertEquals(listOf("shown"), Networks("Unity").loadAndShow(AdType.Banner))
        // A placement id without a game id fails before any ad is requested.
        assertEquals(listOf("not loaded: Game ID Not Found"), Networks("Unity", """{"inter_PlacementID":"v"}""").loadAndShow(AdType.Interstitial))
    }

    @Test
    fun vungle() {
        settings.consent = true
        assertEquals(listOf("shown"), Networks("Vungle").loadAndShow(AdType.Banner))
        // consent=true is expected as the OPTED_IN status.
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.consentStatus)
        assertEquals(rewarded, Networks("Vungle").loadAndShow(AdType.Rewarded))
        // An empty JSON object leaves no app id, so the interstitial reports this error.
        assertEquals(listOf("not loaded: App ID Not Found"), Networks("Vungle", "{}").loadAndShow(AdType.Interstitial))
    }
}
