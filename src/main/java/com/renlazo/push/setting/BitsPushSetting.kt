/*
 * Reads the push library's settings from the app manifest meta-data and builds the server URL for
 * the current build flavor. The ApplicationInfo is loaded once in the constructor, while the URL
 * is rebuilt on every request, so updateBuildFlavor affects later calls.
 */
package com.renlazo.push.setting

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

class BitsPushSetting(context : Context, buildFlavor : BuildFlavor) {

    private var buildFlavor = BuildFlavor.getDefaultFlavor()
    private val prefix = "com.renlazo.push"
    private lateinit var appInfo : ApplicationInfo

    init {
        // A missing package becomes an unchecked IllegalStateException, so constructing the
        // setting fails outright.
        try {
            appInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager
                    .getApplicationInfo(
                        context.packageName,
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
            
            } else {
                context.packageManager
                    .getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    )
            }

            this.buildFlavor = buildFlavor

        } catch (e: PackageManager.NameNotFoundException) {
            throw IllegalStateException(e)
        }
    }

    private fun createBitsPushServerUrl(): String {
        val url = buildFlavor.getUrl()
        var lastChar = url.takeLast(1)
        return if (lastChar == "/") {
            url + API_VERSION + "/"
        } else {
            url + "/" + API_VERSION + "/"
        }
    }

    fun updateBuildFlavor(newFlavor: BuildFlavor) {
        buildFlavor = newFlavor
    }

    fun getBitsPushServerUrl(): String {
        return createBitsPushServerUrl()
    }

    fun getBitsPushBearerToken(): String? {
        // Meta-data keys are the package prefix plus a suffix, here com.renlazo.push.bearer_token.
        return appInfo.metaData.getString("$prefix.bearer_token")
    }

    fun getBitsPushIconResourceId(): Int {
        return appInfo.icon
    }

    fun getBitsPushNotificationChannelId(): String? {
        return appInfo.metaData.getString("$prefix.notification_channel_id")
    }

    fun getBitsPushNotificationClassName(): String? {
        return appInfo.metaData.getString("$prefix.notification")
    }

    companion object {
        private const val API_VERSION = "v2"
    }
}
