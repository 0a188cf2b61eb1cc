/*
 * Holds the app ID and banner, interstitial and rewarded zone IDs for one AdColony setup.
 */
package com.cleversolutions.internal.adapters

internal data class AdColonyParams(
    var appId: String = "",
    var banner_Id: String = "",
    var inter_Id: String = "",
    var reward_Id: String = ""
)
