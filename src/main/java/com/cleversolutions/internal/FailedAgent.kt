package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Holds the place of a network whose agent could not be made, with the reason.
 */
internal class FailedAgent(
    manager: BaseMediationManager,
    index: Int,
    status: AgentStatus,
    message: String
) : MediationAgent() {
    init {
        this.index = index
        initManager(manager, 0.0)
        currStatus = status
        this.message = message
    }

    override fun getVersionInfo(): String = ""

    override fun requestAd() {
        onAdFailedToLoad(message)
    }

    override fun showAd() {
        showFailed(message ?: "", -1)
    }
}
