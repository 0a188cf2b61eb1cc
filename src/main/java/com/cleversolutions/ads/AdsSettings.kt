package com.cleversolutions.ads

import com.cleversolutions.basement.CASEvent

/**
 * Settings of the mediation, shared by every manager. The privacy and debug options are passed on
 * to the networks at their initialization and, through [optionChangedEvent], when they change.
 */
interface AdsSettings {
    interface OptionsListener {
        fun onTaggedForChildrenChanged(forChildren: Boolean?)
        fun onGDPRStateChanged(consent: Boolean?)
        fun onCCPAStateChanged(doNotSell: Boolean?)
        fun onMuteAdSoundsChanged(muted: Boolean)
        fun onDebugModeChanged(debug: Boolean)
    }

    val optionChangedEvent: CASEvent<OptionsListener>

    var loadingMode: LoadingManagerMode

    var analyticsCollectionEnabled: Boolean

    /** User consent to personalized ads; null while not set. */
    var consent: Boolean?

    var doNotSell: Boolean?

    var isTaggedForChildren: Boolean?

    var mutedAdSounds: Boolean

    var debugMode: Boolean

    var testDeviceIDs: Set<String>

    /** Seconds between banner refreshes; 30 is the default. */
    var bannerRefreshInterval: Int

    val pluginPlatformName: String?

    val pluginPlatformVersion: String?

    fun setPluginPlatform(name: String?, version: String?)
}
