package com.cleversolutions.ads.platforms

/**
 * Receives each agent's status as JSON, for an engine plug-in.
 */
interface CASBridgeStatusListener {
    fun onAdStatusChanged(json: String)
}
