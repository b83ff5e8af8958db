/*
 * Static entry point that forwards each call to one cached BitsPushApplication. That instance is
 * built from the application context on first use, so every caller shares its state and settings.
 */
package com.renlazo.push

import android.content.Context
import com.renlazo.push.setting.BuildFlavor

object BitsPush {

    private var application: BitsPushApplication? = null

    fun activate(context: Context) {
        getBitsApplication(context).activate()
    }

    /**
     * The identifier is stored as the device id before activating, so later syncs send it to the
     * server.
     */
    fun activate(context: Context, identifier: String) {
        getBitsApplication(context).run {
            deviceId = identifier
            activate()
        }
    }

    fun open(context: Context, pushId: Int) {
        getBitsApplication(context).open(pushId)
    }

    fun syncDevices(context: Context) {
        getBitsApplication(context).syncDevices()
    }
    fun syncDevices(context: Context, handler: ApiHandler) {
        getBitsApplication(context).syncDevices(handler)
    }
    fun isActivated(context: Context): Boolean {
        return getBitsApplication(context).isActivated
    }
    fun getBitsPushToken(context: Context): String? {
        return getBitsApplication(context).token
    }
    fun getBitsDeviceId(context: Context): String? {
        return getBitsApplication(context).deviceId
    }
    fun getBitsPushNotificationChannelId(context: Context): String? {
        return getBitsApplication(context).bitsPushNotificationChannelId
    }

    fun setLoggingEnabled(context: Context, enabled: Boolean) {
        getBitsApplication(context).isLoggingEnabled = enabled
    }

    fun setEnvironment(context: Context, buildFlavor: BuildFlavor) {
        getBitsApplication(context).environment = buildFlavor
    }

    /**
     * Once cached, the instance is returned as is, and contexts passed on later calls are ignored.
     */
    fun getBitsApplication(context: Context): BitsPushApplication {
        if (application == null) {
            // The application context is stored rather than the one passed in, so the instance
            // does not keep a caller's activity context.
            application = BitsPushApplication().getBitsApplication(context.applicationContext)
        }
        return application!!
    }

}
