/*
 * Gets the initialization outcome on the main thread; error is null on success.
 */
package com.cleversolutions.ads

fun interface OnInitializationListener {
    fun onInitialization(success: Boolean, error: String?)
}
