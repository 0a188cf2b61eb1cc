package com.cleversolutions.basement

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import java.lang.ref.WeakReference

/**
 * The current activity, held weakly, and the application context beside it.
 */
class CASWeakActivity private constructor(activity: Activity) {
    private val activity = WeakReference(activity)
    val context: Context = activity.applicationContext

    companion object {
        @JvmStatic
        var instance: CASWeakActivity? = null
            private set

        @JvmStatic
        fun set(activity: Activity) {
            instance = CASWeakActivity(activity)
        }

        /**
         * @throws ActivityNotFoundException when no activity is held or it has gone
         */
        @JvmStatic
        fun get(): Activity = instance?.activity?.get()
            ?: throw ActivityNotFoundException("No current activity; call CAS.initialize with one")
    }
}
