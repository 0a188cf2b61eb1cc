package com.cleversolutions.internal

import android.content.SharedPreferences
import com.cleversolutions.ads.AdType

/**
 * The library's preferences and the eCPM estimate of each network.
 */
object AppStorage {
    var preferences: SharedPreferences? = null

    val ecpmEstimator = EcpmEstimator()

    class EcpmEstimator {
        /**
         * The eCPM the settings give the network for the ad type, else 0.
         */
        fun estimate(settings: SettingsData, adType: AdType, info: MediationInfoData): Double =
            settings.ecpm[info.getIdentifier() + "_" + adType.name] ?: 0.0
    }
}
