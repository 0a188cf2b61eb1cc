/*
 * Holds the ad settings and, when a privacy, mute or debug value changes, calls the matching
 * method on each listener registered in optionChangedEvent. Each of those setters stores the new
 * value and then notifies, so the same value assigned twice gives one callback. The plugin name
 * and version can be written only together, through setPluginPlatform.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.basement.CASEvent

/**
 * The settings; a change of a privacy or debug option is passed to every listening network.
 */
class AdsSettingsImpl : AdsSettings {
    override val optionChangedEvent = CASEvent<AdsSettings.OptionsListener>()
    override var loadingMode = LoadingManagerMode.Optimal
    override var analyticsCollectionEnabled = false
    override var testDeviceIDs: Set<String> = emptySet()
    override var bannerRefreshInterval = 30
    override var pluginPlatformName: String? = null
        private set
    override var pluginPlatformVersion: String? = null
        private set

    override var consent: Boolean? = null
        set(value) {
            // Assigning the current value, including null to null, sends nothing.
            if (field != value) {
                // Stored before notifying, so a listener that reads the property sees the new
                // value.
                field = value
                notify { it.onGDPRStateChanged(value) }
            }
        }

    override var doNotSell: Boolean? = null
        set(value) {
            if (field != value) {
                field = value
                notify { it.onCCPAStateChanged(value) }
            }
        }

    override var isTaggedForChildren: Boolean? = null
        set(value) {
            if (field != value) {
                field = value
                notify { it.onTaggedForChildrenChanged(value) }
            }
        }

    override var mutedAdSounds = false
        set(value) {
            if (field != value) {
                field = value
                notify { it.onMuteAdSoundsChanged(value) }
            }
        }

    override var debugMode = false
        set(value) {
            if (field != value) {
                field = value
                notify { it.onDebugModeChanged(value) }
            }
        }

    override fun setPluginPlatform(name: String?, version: String?) {
        pluginPlatformName = name
        pluginPlatformVersion = version
    }

    fun onBridgeCreated() {
        // The message is logged only in debug mode. A name or version that was never set prints as
        // "null".
        if (debugMode) Log.d("CAS", "Bridge created for $pluginPlatformName $pluginPlatformVersion")
    }

    private fun notify(action: (AdsSettings.OptionsListener) -> Unit) {
        var node = optionChangedEvent.root
        while (node != null) {
            val next = node.next
            // next is read before the listener runs, so unlinking its own node does not end the
            // walk. A throwing listener goes to handlerException and the rest still run.
            try {
                action(node.value)
            } catch (t: Throwable) {
                optionChangedEvent.handlerException(t)
            }
            node = next
        }
    }
}
