package com.cleversolutions.ads

/**
 * The highest age rating of the app's audience.
 */
enum class ContentRating {
    General,
    ParentalGuidance,
    Teen,
    MatureAudience
}
