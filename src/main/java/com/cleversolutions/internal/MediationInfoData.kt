/*
 * Describes one mediation unit whose settings string is either the demo marker or a JSON object of
 * network parameters. The typed getters return the caller's demo value for demo units. Otherwise
 * they parse settings again on each call and treat an absent, empty or zero field as missing,
 * falling back to defVal or throwing Error when defVal is null. isBlocked checks the device API
 * level against blacklist_os rules, and setLoadingModeDefault replaces only the default load
 * modes.
 */
package com.cleversolutions.internal

import android.os.Build
import android.util.Log

import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationLoadMode
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import org.json.JSONException
import org.json.JSONObject

data class MediationInfoData(
    override var net: String = "",
    override var label: String = "",
    override var settings: String = "",
    override var lvl: Int = 0,
    var load_mode: Int = MediationLoadMode.SingleRequest,
    var blacklist_os: String = "",
) : MediationInfo {

    /** Is this Mediation unit has Test IDs to use in demo debug. */
    override fun isDemo(): Boolean {
        return settings == demoId
    }

    /**
     * For example, net "A" with label "b" gives "A_b", and an empty label gives just "A".
     */
    override fun getIdentifier(): String {
        if (label.isEmpty()) {
            return net
        }
        return "${net}_${label}"
    }

    @Throws(JSONException::class, Error::class)
    override fun getString(field: String, demo: String, defVal: String?): String {
        if (isDemo()) return demo
        // A stored empty string counts as missing, the same as an absent key.
        val data = JSONObject(settings).optString(field, "")
        if (data.isNullOrEmpty()) {
            if (defVal == null) throw Error("Empty ID")
            return defVal
        }
        return data
    }

    @Throws(JSONException::class, Error::class)
    override fun getInt(field: String, demo: Int, defVal: Int?): Int {
        if (isDemo()) return demo
        val data = JSONObject(settings).optInt(field, 0)
        // An explicit 0 can't be told apart from an absent key, so it also yields defVal or
        // throws.
        if (data == 0) {
            if (defVal == null) throw Error("Empty ID")
            return defVal
        }
        return data
    }

    @Throws(JSONException::class, Error::class)
    override fun getLong(field: String, demo: Long, defVal: Long?): Long {
        if (isDemo()) return demo
        val data = JSONObject(settings).optLong(field, 0L)
        if (data == 0L) {
            if (defVal == null) throw Error("Empty ID")
            return defVal
        }
        return data
    }

    /**
     * Parse field data using Gson
     * @param classOfT data type to parse
     * @param demo default value on demo mode
     * @return parsed data or demo
     */
    @Throws(JsonSyntaxException::class)
    override fun <T : Any> parse(classOfT: Class<T>, demo: T): T {
        // Deserializes the whole settings string rather than one field, with a new Gson instance
        // on each call.
        return if (isDemo()) demo else Gson().fromJson(settings, classOfT)
    }

    override fun toString(): String {
        return if (settings.isEmpty()) {
            "${getIdentifier()} with no data"
        } else {
            "${getIdentifier()} with $settings"
        }
    }

    /**
     * blacklist_os holds comma-separated entries "<v", ">v" or "v", compared with SDK_INT as a
     * float. For example, on API 30 "<31" matches because comparing 30f with 31f gives -1, which
     * equals action -1. Any outer exception is logged and gives false.
     */
    fun isBlocked(): Boolean {
        try {
            val osVersion = Build.VERSION.SDK_INT.toFloat()
            if (blacklist_os.isNotEmpty()) {
                val currentVer = String.format("%.1f", osVersion)

                blacklist_os.split(',').forEach { part ->
                    val split = part.trim(' ')
                    if (split.isNotEmpty()) {
                        val action: Int
                        val target = when (split[0]) {
                            '<' -> {
                                action = -1
                                split.substring(1)
                            }
                            '>' -> {
                                action = 1
                                split.substring(1)
                            }
                            else -> {
                                // The exact text match against the one-decimal version string is
                                // tried first. If it fails, "30" still matches 30.0 in the numeric
                                // check with action 0.
                                if (split == currentVer) return true
                                action = 0
                                split
                            }
                        }
                        try {
                            if (osVersion.compareTo(target.toFloat()) == action) return true
                        } catch (e: Throwable) {
                            if (InternalLogger.isDebugEnabled()) {
                                Log.e("CAS", "Catched Parse $target", e)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catched blacklist OS", e)
        }
        return false
    }

    override fun setLoadingModeDefault(mode: Int) {
        // Only Unknown and SingleRequest (the default) are replaced, and any other configured
        // mode is kept.
        if (load_mode == MediationLoadMode.Unknown || load_mode == MediationLoadMode.SingleRequest)
            load_mode = mode
    }

    companion object {
        /**
         * The settings value that marks a unit as demo, checked by isDemo.
         */
        const val demoId = "DEMO"
    }
}
