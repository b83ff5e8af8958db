/*
 * Provides stateless helpers for push setup: an API-level check for whether a foreground service
 * is needed, a Play Services availability check, and a launcher-activity lookup that matches
 * resolved MAIN/LAUNCHER activities against the package's declared activities.
 */
package com.renlazo.push.util

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object BitsPushUtil {

    fun needForegroundService(): Boolean {
        // True on API 26 and above, so SDK_INT 33 gives true and 25 gives false.
        return Build.VERSION_CODES.O <= Build.VERSION.SDK_INT
    }

    fun isGooglePlayServicesAvailable(contextWrapper: ContextWrapper): Boolean {
        // Only SUCCESS counts, so any other result code gives false.
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(contextWrapper) == ConnectionResult.SUCCESS
    }

    fun getMainActivityName(context: Context): String? {
        val packageManager = context.packageManager

        val activities: Array<ActivityInfo>? = try {
            // API 33 and above take the long-based flags object, while older levels use the int
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
                ).activities
            } else {
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
                    .activities
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing own package is raised as an illegal state rather than returning null.
            throw IllegalStateException(e)
        }

        if (!activities.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_MAIN, null)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)

            // Resolve launcher activities
            val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The query is not limited to this package, so resolved entries are filtered
                // against this app's own activities below.
                packageManager.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.GET_RESOLVED_FILTER.toLong())
                )
            } else {
                packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)
            }

            for (ri in resolved) {
                val activityName: String = ri.activityInfo.name

                for (info in activities) {
                    if (activityName == info.name) {
                        return info.name
                    }
                }
            }
        }
        // Reached when the package lists no activities or no launcher entry matches one.
        return null
    }
}
