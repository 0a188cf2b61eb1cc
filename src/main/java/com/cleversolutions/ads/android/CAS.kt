package com.cleversolutions.ads.android

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.AdsController
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.IntegrationValidator
import com.cleversolutions.internal.InternalLogger

object CAS {

    @JvmStatic
    fun getSDKVersion() = "1.5.0"

    /**
     * Current instance of `MediationManager`.
     */
    @JvmStatic
    var manager: MediationManager? = null
        private set

    /**
     * Settings for the `MediationManager`.
     */
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * Initializes the mobile advertising SDK and creates the `MediationManager`.
     *
     * If [`managerID`][managerID] is not provided, the application package name will be used.
     *
     * @param activity Instance and context of [android.app.Activity]
     * that will be used to initialize.
     * @param managerID CAS ID for MediationManager;
     * pass null to initialize default manager.
     * @param enabledAdTypes The ad types you going to use.
     * @param demoAdMode Setup this CAS mediation for showing test ad.
     * @param onInitializationListener A callback to be called when initialization is finished.
     * @throws Exception if `activity.applicationContext.packageName` and `managerID` is null.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(Exception::class)
    fun initialize(
        activity: Activity,
        managerID: String?,
        enabledAdTypes: Int = 15,
        demoAdMode: Boolean = false,
        onInitializationListener: OnInitializationListener? = null
    ): MediationManager {
        CASWeakActivity.set(activity)

        // An empty string is treated like null, so both fall back to the application package name.
        val realManagerID = if (managerID.isNullOrEmpty()) {
            activity.applicationContext.packageName
                ?: throw Exception("The managerID and activity.packageName cannot be simultaneously empty")
        } else managerID

        val oldManager = manager
        if (oldManager != null) {
            // The same ID reuses the existing manager. The `enabledAdTypes`, `demoAdMode` and
            // listener of this call are not applied to it.
            if (realManagerID == oldManager.managerID) {
                val message = "Initialize no need MediationManager with AppID $realManagerID already"
                if (InternalLogger.isDebugEnabled()) {
                    Log.d("CAS", message)
                }
                // The listener is told of success right away, with no error message, because no
                // new initialization is started.
                onInitializationListener?.onInitialization(true, null)
                return oldManager
            } else {
                // A different ID builds a new manager below, which then takes the place of this
                // one in `manager`.
                val message = "Initialize new MediationManager with new AppID $realManagerID." +
                        " Previous AppID ${oldManager.managerID}"
                if (InternalLogger.isDebugEnabled()) {
                    Log.d("CAS", message)
                }
            }
        }
        val context: Context = CASWeakActivity.instance!!.context
        // The cast below cannot fail, because `settings` is a `val` created as `AdsSettingsImpl`.
        val newManager = AdsController(
            context,
            realManagerID,
            enabledAdTypes,
            settings as AdsSettingsImpl,
            demoAdMode,
            onInitializationListener
        )
        // `manager` is assigned only after the constructor returns, so if it throws, the previous
        // manager is kept.
        manager = newManager
        return newManager
    }

    /**
     * Initializes the mobile advertising SDK and creates the `MediationManager`.
     *
     * @param activity Instance and context of [android.app.Activity]
     * that will be used to initialize.
     * @param appID CAS ID for MediationManager;
     * pass null to initialize default manager.
     * @param settings Ignored, use `CAS.settings` instead.
     * @param adTypeFlags The ad types you going to use.
     * @throws Exception if `activity.applicationContext.packageName` and `appID` is null.
     */
    @JvmStatic
    @Throws(Exception::class)
    @Deprecated(
        message = "Use CAS.initialize() without AdsSettings instead. AdsSettings access by CAS.settings only.",
        replaceWith = ReplaceWith(
            expression = "CAS.initialize(activity, appID, adTypeFlags, false, null)",
            imports = ["com.cleversolutions.ads.android.CAS"]
        )
    )
    /**
     * The `settings` argument is never read. This form always passes `demoAdMode` false and no
     * listener.
     */
    fun initialize(
        activity: Activity,
        appID: String?,
        settings: AdsSettings,
        adTypeFlags: Int,
    ): MediationManager = initialize(activity, appID, adTypeFlags, false, null)

    /**
     * Posts an integration check for the given activity.
     *
     * @param applicationRating the highest age rating for your app's audience.
     */
    @JvmStatic
    fun validateIntegration(activity: Activity, applicationRating: ContentRating) {
        // The check is posted to `CASHandler` instead of being run before this method returns.
        CASHandler.post(0, IntegrationValidator(activity, applicationRating))
    }
}
