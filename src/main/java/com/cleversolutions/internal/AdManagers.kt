package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The waterfall step both kinds of manager share: a cached agent fills the stack, a free one
 * starts loading, and one that waits for a retry is passed over.
 */
internal abstract class WaterfallManager(
    adType: AdType,
    providers: IntArray,
    allProviders: Array<MediationInfoData?>,
    host: AdsController,
    settings: AdsSettings
) : BaseMediationManager(adType, providers, allProviders, host, null, settings) {

    override fun onStackReady(stack: LoadStack) {
        val agent = agents[stack.index] ?: return
        when (agent.currStatus) {
            AgentStatus.Loading -> stack.markAttempt()
            AgentStatus.Idle, AgentStatus.FirstStart ->
                if (agent.isAdCached()) stack.markFilled()
                else if (agent.tryRequestAd()) stack.markAttempt()
                else stack.skipped++
            else -> stack.skipped++
        }
    }

    override fun loadProvider(providerIndex: Int) {
        logDebug("Load", providerIndex)
        logAnalytics("Request", providerIndex)
    }

    /** The first agent in waterfall order whose ad is ready, or -1. */
    protected fun readyIndex(): Int {
        for (i in agents.indices) {
            val agent = agents[i] ?: continue
            try {
                if (agent.currStatus == AgentStatus.Idle && agent.isAdCached() && agent.isAdReady()) return i
            } catch (t: Throwable) {
                logException(t, i)
            }
        }
        return -1
    }

    protected fun showFailed(callback: AdCallback?, message: String) {
        logShowSkipped()
        CASHandler.main { callback?.onShowFailed(message) }
    }
}

/**
 * Interstitial and rewarded ads: one show at a time, then the next load.
 */
internal class FullscreenManager(
    adType: AdType,
    providers: IntArray,
    allProviders: Array<MediationInfoData?>,
    host: AdsController,
    settings: AdsSettings
) : WaterfallManager(adType, providers, allProviders, host, settings) {

    override fun attachCallback(callback: AdCallback?) {
        if (!enabled.get()) {
            showFailed(callback, "Manager is disabled")
            return
        }
        if (currentIndex.get() > -1) {
            showFailed(callback, "Ad already displayed")
            return
        }
        val index = readyIndex()
        if (index < 0) {
            showFailed(callback, "No Fill")
            return
        }
        this.callback = callback
        currentIndex.set(index)
        logAnalytics("Show", index)
        try {
            agents[index]!!.tryShowAd()
        } catch (t: Throwable) {
            logException(t, index)
            onEvent(t.message ?: "Show failed", -1)
        }
    }

    override fun onEvent(name: String, time: Long) {
        val callback = callback
        this.callback = null
        currentIndex.set(-1)
        showFailed(callback, name)
        requestUpdate()
    }

    override fun onAgentDisposed(handler: MediationAgent) {
        val callback = callback
        if (adType == AdType.Rewarded && handler.index == currentIndex.get() && callback != null)
            CASHandler.main { callback.onComplete() }
    }

    /** The shown ad closed: the callback hears it and the next ad loads. */
    override fun onAgentPrepared(agent: MediationAgent) {
        if (agent.index != currentIndex.get()) return
        val callback = callback
        this.callback = null
        currentIndex.set(-1)
        status = 0
        if (callback != null) CASHandler.main { callback.onClosed() }
        requestUpdate()
    }
}

/**
 * The banner: the loaded agent's view goes into the banner view that asked for it, and a new one
 * loads after the refresh interval.
 */
internal class BannerManager(
    providers: IntArray,
    allProviders: Array<MediationInfoData?>,
    host: AdsController,
    settings: AdsSettings
) : WaterfallManager(AdType.Banner, providers, allProviders, host, settings) {
    val refreshPending = AtomicBoolean(false)
    /** The agent whose view is in the banner view; during a refresh it is no longer current. */
    private var shown: MediationBannerAgent? = null

    override fun attachCallback(callback: AdCallback?) {
        this.callback = callback
        if (!enabled.get()) {
            showFailed(callback, "Manager is disabled")
            return
        }
        showLoaded()
    }

    /** Shows the first ready agent, if it is not the one shown; ads of another size go first. */
    private fun showLoaded() {
        if (callback == null) return
        for (agent in agents)
            if (agent is MediationBannerAgent && !agent.isVisible && agent.isAdCached() && agent.requestedSize != agent.size)
                agent.disposeAd()
        val index = readyIndex()
        if (index < 0) {
            requestUpdate()
            return
        }
        if (currentIndex.get() == index) return
        val agent = agents[index] as MediationBannerAgent
        shown?.takeIf { it !== agent }?.hideAd()
        shown = agent
        currentIndex.set(index)
        refreshPending.set(false)
        logAnalytics("Show", index)
        try {
            agent.tryShowAd()
        } catch (t: Throwable) {
            logException(t, index)
            onEvent(t.message ?: "Show failed", -1)
        }
    }

    fun hide() {
        currentIndex.set(-1)
        callback = null
        shown?.hideAd()
        shown = null
    }

    /**
     * After the refresh interval: the shown ad is used up and its view goes; the next one shows
     * at once when it is cached, else once it loads.
     */
    fun refresh(agent: MediationBannerAgent) {
        if (agent.index != currentIndex.get()) return
        refreshPending.set(true)
        currentIndex.set(-1)
        status = 0
        CASHandler.main {
            agent.hideAd()
            agent.disposeAd()
            showLoaded()
        }
    }

    override fun onAgentLoaded(handler: MediationAgent) {
        super.onAgentLoaded(handler)
        if (callback != null && (currentIndex.get() < 0 || refreshPending.get()))
            CASHandler.main { showLoaded() }
    }

    override fun onEvent(name: String, time: Long) {
        val callback = callback
        currentIndex.set(-1)
        showFailed(callback, name)
        requestUpdate()
    }
}
