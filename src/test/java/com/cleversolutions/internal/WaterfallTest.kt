/*
 * Builds one interstitial FullscreenManager straight from MediationInfoData entries of a
 * registered test network, then checks how its waterfall walks the agents. TestAgent records each
 * request and fills or fails at once according to its label's prefix, and the load listener
 * records each result. The tests cover level order and the single No Fill after every agent fails.
 * They also cover retry delays in the default and fast loading modes, and loading only on request
 * in manual mode.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.Looping
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The waterfall of one interstitial manager over a test network whose agents fill or fail as
 * their label says.
 */
@RunWith(RobolectricTestRunner::class)
class WaterfallTest {
    /**
     * Filled on the library's thread and read by the test, so every add is synchronized.
     */
    private val requests = ArrayList<String>()
    private val events = ArrayList<String>()
    private lateinit var settings: AdsSettingsImpl
    private lateinit var host: AdsController

    private inner class TestAgent(private val label: String) : MediationAgent() {
        override fun getVersionInfo() = "1.0"

        override fun requestAd() {
            synchronized(requests) { requests.add(label) }
            // The agent reports its result before requestAd returns, so each request completes
            // inside the call.
            if (label.startsWith("fill")) onAdLoaded() else onAdFailedToLoad("No ad")
        }

        override fun showAd() {
            // Shows and closes at once, leaving nothing on screen.
            onAdShown()
            onAdClosed()
        }
    }

    private inner class TestNetwork : MediationProvider {
        override fun getRequiredVersion() = ""
        override fun isEarlyInit() = false
        override fun getVersionAndVerify() = "1.0"
        override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {}
        /**
         * Reports a finished initialization at once, so no test waits on network setup.
         */
        override fun initMain(wrapper: MediationWrapper) = wrapper.onInitialized(true)
        override fun initBanner(info: MediationInfo): MediationBannerAgent? = null
        override fun initInterstitial(info: MediationInfo): MediationAgent = TestAgent(info.label)
        override fun initRewarded(info: MediationInfo): MediationAgent? = null
    }

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CASWeakActivity.set(activity)
        settings = AdsSettingsImpl()
        host = AdsController(activity, "waterfall", 0, settings, false, null)
        host.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { synchronized(events) { events.add("loaded") } }
            override fun onAdFailedToLoad(type: AdType, error: String) { synchronized(events) { events.add(error) } }
        })
        NetworkRegistry.networkMap.clear()
        // Entries naming the network Test resolve to TestNetwork through this registry entry.
        NetworkRegistry.networkMap["Test"] = NetworkFactory("Test", TestNetwork(), settings, false)
    }

    @After
    fun settle() = Looping.settle()

    /** Entries (label, level) in waterfall order; one load at a time per entry, not per network. */
    private fun manager(vararg entries: Pair<String, Int>): FullscreenManager {
        val infos = Array<MediationInfoData?>(entries.size) {
            // Every entry gets an empty settings string and load_mode 1, and its level decides its
            // place in the waterfall.
            MediationInfoData("Test", entries[it].first, "", entries[it].second, load_mode = 1)
        }
        // Indices 0 to n-1, in entry order.
        return FullscreenManager(AdType.Interstitial, IntArray(entries.size) { it }, infos, host, settings)
    }

    @Test
    fun higherLevelFirstThenWidens() {
        val manager = manager("fail-high" to 2, "fill-low" to 1)
        manager.enable()
        Looping.until { events.isNotEmpty() }
        // The level-2 agent is asked first; after it fails, the waterfall widens to level 1, which
        // fills.
        assertEquals(listOf("fail-high", "fill-low"), requests)
        assertEquals(listOf("loaded"), events)
        assertEquals(true, manager.isLoaded())
    }

    @Test
    fun everyNetworkFailingIsOneNoFill() {
        val manager = manager("fail-a" to 1, "fail-b" to 1)
        manager.enable()
        Looping.until { events.isNotEmpty() }
        // The extra second checks that no further event follows the single No Fill.
        Looping.forMillis(1000)
        assertEquals(listOf("No Fill"), events)
        assertEquals(listOf("fail-a", "fail-b"), requests)
    }

    @Test
    fun failedAgentRetriesAfterItsGrowingDelay() {
        val manager = manager("fail" to 1)
        manager.enable()
        Looping.until { requests.size == 1 && manager.agents[0]?.currStatus == AgentStatus.Error }
        val agent = manager.agents[0]!!
        // Optimal mode: a retry after 40 s (the poll checks the deadline every 2 s)
        var failedAt = System.currentTimeMillis()
        // Given a future time, checkState answers whether the retry delay has run out: not at 39
        // s, but yes at 41 s, after which the agent is Idle again.
        assertFalse(agent.checkState(failedAt + 39_000, false))
        assertTrue(agent.checkState(failedAt + 41_000, false))
        assertEquals(AgentStatus.Idle, agent.currStatus)
        // requestUpdate starts the retry, whose failure lengthens the delay.
        manager.requestUpdate()
        Looping.until { requests.size == 2 && agent.currStatus == AgentStatus.Error }
        // then a sixth longer
        failedAt = System.currentTimeMillis()
        // 40 s grown by a sixth is about 46.7 s, which lies between the 45 s and 47.5 s checked.
        assertFalse(agent.checkState(failedAt + 45_000, false))
        assertTrue(agent.checkState(failedAt + 47_500, false))
    }

    @Test
    fun fastRequestsRetryAfterHalfAMinute() {
        settings.loadingMode = LoadingManagerMode.FastRequests
        val manager = manager("fail" to 1)
        manager.enable()
        Looping.until { manager.agents[0]?.currStatus == AgentStatus.Error }
        // In fast mode, 31 s past the failure already allows the retry.
        assertTrue(manager.agents[0]!!.checkState(System.currentTimeMillis() + 31_000, false))
    }

    @Test
    fun manualModeLoadsOnlyOnRequest() {
        settings.loadingMode = LoadingManagerMode.Manual
        val manager = manager("fill" to 1)
        manager.enable()
        Looping.forMillis(3000)
        // Three seconds after enable, manual mode has sent no request.
        assertEquals(emptyList<String>(), requests)
        assertFalse(manager.isLoaded())
        // Only startManualLoad sends the single request, which fills.
        manager.startManualLoad()
        Looping.until { events.isNotEmpty() }
        assertEquals(listOf("fill"), requests)
        assertEquals(listOf("loaded"), events)
        assertTrue(manager.isLoaded())
    }
}
