package com.cleversolutions.ads

/**
 * Callbacks of an ad show. They always run on the main thread.
 */
interface AdCallback {
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}
