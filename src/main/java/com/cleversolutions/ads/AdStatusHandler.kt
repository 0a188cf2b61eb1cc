package com.cleversolutions.ads

/**
 * Read-only state of one mediation agent.
 */
interface AdStatusHandler {
    val adType: AdType
    val error: String
    val identifier: String
    val status: String

    fun isAdCached(): Boolean

    fun getVersionInfo(): String

    fun toggleIgnoreMode()
}
