/*
 * Hears of an agent's status change; AdsController calls it on the main thread.
 */
package com.cleversolutions.ads

interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
