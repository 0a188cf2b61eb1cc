package com.cleversolutions.ads

/**
 * Banner position. The ordinal is what the plugin bridge and the `bannerPosition` attribute carry.
 */
enum class AdPosition {
    TopCenter,
    BottomCenter,
    TopLeft,
    TopRight,
    BottomRight,
    BottomLeft,
    Center,
    Undefined
}
