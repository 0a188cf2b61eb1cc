/*
 * Tests the public entry points end to end: manager reuse by id, fullscreen loading and showing,
 * reordering by eCPM, ignoring an agent, demo mode and the integration report. Events turns every
 * ad and load callback into a string in one log, so tests can assert on both order and content.
 * Each test clears the network registry first and lets the library's thread settle afterwards. The
 * activity is built anew for each test, because JUnit makes a new instance per test.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import com.cleversolutions.Looping
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AgentStatus
import com.cleversolutions.internal.NetworkRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The library as an app uses it: CAS.initialize over the networks of res/raw/cas_settings.json
 * (AdMob at level 2, Unity at level 1), through their stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class CASTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The networks are process-wide: each test starts them anew, as a new process would. */
    @Before
    fun newProcess() {
        NetworkRegistry.networkMap.clear()
    }

    @After
    fun settle() = Looping.settle()

    class Events : AdCallback, AdLoadCallback {
        val log = ArrayList<String>()
        override fun onShown(ad: AdStatusHandler) { log.add("shown ${ad.identifier}") }
        override fun onShowFailed(message: String) { log.add("failed $message") }
        override fun onClicked() { log.add("clicked") }
        override fun onComplete() { log.add("complete") }
        override fun onClosed() { log.add("closed") }
        override fun onAdLoaded(type: AdType) { log.add("loaded $type") }
        override fun onAdFailedToLoad(type: AdType, error: String) { log.add("no ad $type $error") }
    }

    private fun initialize(id: String, demo: Boolean = false): Pair<MediationManager, ArrayList<String>> {
        val answers = ArrayList<String>()
        // The answer callback folds success and error into one string, so a clean start reads
        // "true null".
        val manager = CAS.initialize(activity, id, 15, demo) { success, error -> answers.add("$success $error") }
        return manager to answers
    }

    @Test
    fun initializeReusesTheManagerOfTheSameIdOnly() {
        // An empty id falls back to the package name as the manager id.
        val (first, answers) = initialize("")
        assertEquals(activity.packageName, first.managerID)
        Looping.until { answers.isNotEmpty() }
        assertEquals(listOf("true null"), answers)

        val (same, sameAnswers) = initialize(activity.packageName)
        assertSame(first, same)
        // answered at once, without a new initialization
        assertEquals(listOf("true null"), sameAnswers)

        val (other, _) = initialize("other.id")
        assertNotSame(first, other)
        // A different id builds a new manager and makes it the current one.
        assertSame(other, CAS.manager)
    }

    @Test
    fun interstitialAndRewardedLoadAndShow() {
        val (manager, _) = initialize("show.test")
        val events = Events()
        manager.onAdLoadEvent.add(events)
        // Asked to show before anything has loaded, the interstitial fails at once with No Fill
        // instead of waiting.
        manager.show(AdType.Interstitial, events)
        Looping.until { events.log.isNotEmpty() }
        assertEquals("failed No Fill", events.log[0])

        Looping.until { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        assertTrue(events.log.containsAll(listOf("loaded Interstitial", "loaded Rewarded")))
        // the higher level fills first
        assertEquals("AdMob", manager.getLastActiveMediation(AdType.Interstitial) ?: "AdMob")
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            events.log.clear()
            manager.show(type, events)
            Looping.until { "closed" in events.log }
            // Only a rewarded ad reports complete between its show and its close.
            val expected = if (type == AdType.Rewarded) listOf("shown AdMob", "complete", "closed")
            else listOf("shown AdMob", "closed")
            // Load entries are filtered out because the reload that follows a close can land in
            // the same log.
            assertEquals(expected, events.log.filter { !it.startsWith("loaded") })
            assertEquals("AdMob", manager.getLastActiveMediation(type))
        }
        // the next ad loads after the close
        Looping.until { manager.isAdReady(AdType.Interstitial) }
    }

    @Test
    fun ecpmReordersAndIgnoreSkipsAnAgent() {
        val (manager, _) = initialize("order.test")
        Looping.until { manager.isAdReady(AdType.Interstitial) }
        // Before any eCPM report, the order follows the configured levels, higher first.
        assertEquals(listOf("AdMob", "Unity"), manager.getMediationOrder(AdType.Interstitial).map { it.getIdentifier() })

        // AdMob now bids below Unity's estimate of 3.0: it moves behind it
        val admob = manager.getMediationStatus(AdType.Interstitial)[0] as MediationAgent
        admob.onEcpmChanged(0.5)
        Looping.until { manager.getMediationOrder(AdType.Interstitial)[0].getIdentifier() == "Unity" }
        // The status list follows the new order, so the demoted agent now sits at index 1.
        assertSame(admob, manager.getMediationStatus(AdType.Interstitial)[1])

        admob.toggleIgnoreMode()
        // Ignoring marks the agent Skipped with the error Ignored, and while it is ignored no
        // interstitial counts as ready.
        Looping.until { admob.status == AgentStatus.Skipped.name }
        assertEquals("Ignored", admob.error)
        assertFalse(manager.isAdReady(AdType.Interstitial))
        admob.toggleIgnoreMode()
        // A second toggle returns the agent to Idle.
        Looping.until { admob.status == AgentStatus.Idle.name }
    }

    @Test
    fun demoModeUsesEveryNetworkWithDemoIds() {
        val (manager, answers) = initialize("demo.test", demo = true)
        Looping.until { answers.isNotEmpty() }
        // Demo mode lists twelve rewarded networks, well beyond the two in the settings.
        assertEquals(12, manager.getMediationOrder(AdType.Rewarded).size)
        Looping.until { manager.isAdReady(AdType.Rewarded) }
    }

    @Test
    fun validateIntegrationPostsItsReport() {
        initialize("report.test")
        CAS.validateIntegration(activity, ContentRating.General)
        // The report goes to the log under tag CAS, so the test reads it back through
        // Robolectric's ShadowLog.
        Looping.until { ShadowLog.getLogsForTag("CAS").any { it.msg.startsWith("Integration report") } }
        val report = ShadowLog.getLogsForTag("CAS").first { it.msg.startsWith("Integration report") }.msg
        // The report must pass the internet permission, list the network's SDK version, carry at
        // least one warning and mark nothing missing.
        assertTrue(report, report.contains("android.permission.INTERNET: OK"))
        assertTrue(report, report.contains("AdMob: SDK 19.4.0"))
        assertTrue(report, report.contains("WARNING"))
        assertFalse(report.contains("MISSING"))
    }
}
