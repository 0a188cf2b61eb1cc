package com.cleversolutions.internal

import com.cleversolutions.ads.AdType

/**
 * The mediation settings of a manager: every network entry, and for each ad type the indexes of
 * its entries in waterfall order. eCPM estimates are keyed "<identifier>_<AdType>".
 */
class SettingsData(
    var providers: Array<MediationInfoData> = emptyArray(),
    var Banner: IntArray = IntArray(0),
    var Interstitial: IntArray = IntArray(0),
    var Rewarded: IntArray = IntArray(0),
    var ecpm: Map<String, Double> = emptyMap()
) {
    fun order(type: AdType): IntArray = when (type) {
        AdType.Banner -> Banner
        AdType.Interstitial -> Interstitial
        AdType.Rewarded -> Rewarded
        else -> IntArray(0)
    }
}
