/*
 * Gives read and write access to one network's entry: its name, label, raw settings string and
 * level. Each typed lookup takes a demo value beside a default. getString, getInt and getLong
 * declare JSONException and Error, and parse declares Gson's JsonSyntaxException.
 */
package com.cleversolutions.ads.mediation

import com.google.gson.JsonSyntaxException
import org.json.JSONException

/**
 * Settings of one network in the mediation.
 */
interface MediationInfo {
    var net: String
    var label: String
    var settings: String
    var lvl: Int

    fun isDemo(): Boolean

    fun getIdentifier(): String

    @Throws(JSONException::class, Error::class)
    fun getString(field: String, demo: String, defVal: String?): String

    @Throws(JSONException::class, Error::class)
    fun getInt(field: String, demo: Int, defVal: Int?): Int

    @Throws(JSONException::class, Error::class)
    fun getLong(field: String, demo: Long, defVal: Long?): Long

    @Throws(JsonSyntaxException::class)
    fun <T : Any> parse(classOfT: Class<T>, demo: T): T

    fun setLoadingModeDefault(mode: Int)
}
