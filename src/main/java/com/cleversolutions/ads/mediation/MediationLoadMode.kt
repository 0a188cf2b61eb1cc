package com.cleversolutions.ads.mediation

object MediationLoadMode {

    /**
     * Undefined state.
     */
    const val Unknown = 0

    /**
     * Typical load mode when ad mediation has multiple ad monetization partners
     * waterfall.
     */
    const val Default = 1

    const val SingleRequest = 2

    /**
     * When the app caches a single ad, and when the user visits the right screen,
     * it may pre-load the next ad on that screen automatically. With only the ad unit being cached,
     * the ad provider should figure out itself, when and how much
     * ad monetization partners should be called in order to decide which creative to cache.
     */
    const val SingleCache = 3

    /**
     * Any value that is not a named mode comes back as plain decimal text, e.g. 7 gives "7".
     */
    fun toString(mode: Int) = when (mode) {
        Default -> "Default"
        SingleRequest -> "SingleRequest"
        SingleCache -> "SingleCache"
        Unknown -> "Unknown"
        else -> mode.toString()
    }
}
