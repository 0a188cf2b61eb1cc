package com.cleversolutions.ads

/**
 * Ad formats. The ordinal is the type id of the plugin bridge.
 */
enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    None
}
