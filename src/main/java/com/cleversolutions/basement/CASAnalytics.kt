package com.cleversolutions.basement

import android.util.Log

/**
 * The mediation's analytics events; they go to the log.
 */
object CASAnalytics {
    fun log(event: String, params: MutableMap<String, String>) {
        Log.i("CAS", "Analytics $event $params")
    }

    fun logError(adType: String, action: String, error: String) {
        Log.i("CAS", "Analytics error $adType $action: $error")
    }
}
