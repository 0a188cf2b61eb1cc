package com.cleversolutions.ads

/**
 * Load events of any [AdType], held in [MediationManager.onAdLoadEvent].
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String)
}
