package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdsSettings

/**
 * `onInitialized` has an empty message by default, so a success report can leave it out.
 */
interface MediationWrapper {

    val settings: AdsSettings

    var appID: String

    val isDemoAdMode: Boolean

    val isInitialized: Boolean

    /**
     * Reports the result of network initialization.
     */
    fun onInitialized(success: Boolean, message: String = "")

    fun log(message: String)

    fun warning(message: String)

    /**
     * Locks initialization of the given network.
     */
    fun lockInitializeNetwork(network: String)

    /**
     * Releases the initialization lock of the given network.
     */
    fun unlockInitializeNetwork(network: String)

    /**
     * This overload takes no delay. The other one takes the delay explicitly.
     */
    fun onInitializeDelayed()

    fun onInitializeDelayed(delay: Long)
}
