package com.cleversolutions.internal

import com.cleversolutions.ads.android.CAS

/**
 * Debug logging follows the settings' debug mode.
 */
object InternalLogger {
    @JvmStatic
    fun isDebugEnabled(): Boolean = CAS.settings.debugMode
}
