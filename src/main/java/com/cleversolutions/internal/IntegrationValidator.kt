/*
 * Builds one text report of the app's ad setup each time it is invoked and writes it to the log at
 * info level. The report says whether the two network permissions are declared in the manifest,
 * gives the current manager's ID, the verify() result of each network in NetworkRegistry in
 * registration order, and the audience settings.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.android.CAS

/**
 * Checks what the mediation needs from the app and posts the report to the log.
 */
internal class IntegrationValidator(
    private val activity: Activity,
    private val rating: ContentRating
) : () -> Unit {

    override fun invoke() {
        val report = StringBuilder("Integration report (CAS ${CAS.getSDKVersion()})")
        // requestedPermissions is null when the manifest declares none; orEmpty turns that into an
        // empty array, so both permissions then read MISSING.
        val permissions = activity.packageManager.getPackageInfo(
            activity.packageName, PackageManager.GET_PERMISSIONS
        ).requestedPermissions.orEmpty()
        for (permission in arrayOf("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")) {
            report.append("\n").append(permission)
                .append(if (permission in permissions) ": OK" else ": MISSING")
        }
        val manager = CAS.manager
        report.append("\nManager: ").append(manager?.managerID ?: "not initialized")
        for ((net, factory) in NetworkRegistry.networkMap) {
            report.append("\n").append(net).append(": ").append(factory.verify())
        }
        val children = CAS.settings.isTaggedForChildren
        report.append("\nAudience: ").append(rating.name).append(", tagged for children: ").append(children)
        // children is a nullable Boolean, so both false and unset trigger the warning for a
        // General rating.
        if (rating == ContentRating.General && children != true)
            report.append("\nWARNING: an app for all ages should set isTaggedForChildren")
        Log.i("CAS", report.toString())
    }
}
