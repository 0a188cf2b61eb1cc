package com.cleversolutions.ads

/**
 * Read-only state of one mediation agent.
 */
interface AdStatusHandler {
    val adType: AdType
    val isAdCached: Boolean
    val error: String
    val identifier: String
    val status: String
    val versionInfo: String

    fun toggleIgnoreMode()
}
