/*
 * Holds push state and runs device syncs against the push server. Token, device id and environment
 * are persisted in BitsPushStore. Server URL, bearer token and notification settings come from
 * BitsPushSetting, and network work is posted to BitsPushQueue. A sync first fetches a Firebase
 * token if none is stored, then posts a SyncDevicesRunnable, retries once on a not-acceptable
 * reply, and reports the outcome to an optional ApiHandler. getBitsApplication must be called
 * first, because the lazy store and setting dereference the context.
 */
package com.renlazo.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.renlazo.push.api.BitsPushQueue
import com.renlazo.push.api.ResponseCallback
import com.renlazo.push.api.v2.PushOpenRunnable
import com.renlazo.push.api.v2.SyncDevicesRunnable
import com.renlazo.push.defaultimpl.DefaultPushNotification
import com.renlazo.push.model.sync.RegisterDeviceResponse
import com.renlazo.push.setting.BitsPushSetting
import com.renlazo.push.setting.BuildFlavor
import com.renlazo.push.store.BitsPushStore
import com.renlazo.push.util.BitsPushLogUtil.appLog

class BitsPushApplication {

    private var context: Context? = null
    var isLoggingEnabled: Boolean = false
    /**
     * Shared by every sync; it is reset inside the queued task, so each sync's first
     * not-acceptable reply sees 0.
     */
    private var retryCount = 0
    private val bitsPushQueue: BitsPushQueue by lazy {
        BitsPushQueue()
    }
    private val bitsPushStore: BitsPushStore by lazy {
        // Needs the context set by getBitsApplication; accessing it before then throws a
        // NullPointerException.
        BitsPushStore(context!!)
    }
    private val bitsPushSetting: BitsPushSetting by lazy {
        // Built with the flavor current at first access; later changes reach it through
        // updateBuildFlavor in the environment setter.
        BitsPushSetting(context!!, buildFlavor)
    }
    /**
     * Stays at the default until getBitsApplication copies in the stored environment.
     */
    private var buildFlavor: BuildFlavor = BuildFlavor.getDefaultFlavor()
    private val classNameTag = BitsPushApplication::class.java.simpleName

    fun getBitsApplication(context: Context): BitsPushApplication {
        this.context = context
        // Reading environment initializes the lazy store, which is why context must be assigned on
        // the line above.
        this.buildFlavor = environment

        return this
    }

    /**
     * True whenever a token is stored; the flag written by activate() is not consulted.
     */
    val isActivated: Boolean
        get() = bitsPushStore.getToken() != null

    val iconResourceId: Int
        get() = bitsPushSetting.getBitsPushIconResourceId()

    var token: String?
        get() = bitsPushStore.getToken()
        set(token) {
            bitsPushStore.setToken(token)
        }

    var deviceId: String?
        get() = bitsPushStore.getDeviceId()
        set(deviceId) {
            bitsPushStore.setDeviceId(deviceId)
        }

    val bitsPushNotificationChannelId: String?
        get() = bitsPushSetting.getBitsPushNotificationChannelId()
    /**
     * Falls back to DefaultPushNotification when no class name is configured or the class cannot
     * be loaded or does not extend it.
     */
    val pushNotification: Class<DefaultPushNotification>
        get() {
            val className : String? = bitsPushSetting.getBitsPushNotificationClassName()

            return if (className == null) {
                DefaultPushNotification::class.java
            } else {
                try {
                    Class.forName(className).asSubclass(DefaultPushNotification::class.java) as Class<DefaultPushNotification>
                } catch (e: ClassCastException) {
                    DefaultPushNotification::class.java
                } catch (e: ClassNotFoundException) {
                    DefaultPushNotification::class.java
                }
            }
        }

    fun activate() {
        bitsPushStore.setActivated(true)
    }

    fun open(pushId: Int?) {
        // Runs on the queue, and the activation check happens when the task runs. With no stored
        // token the open is dropped without a call.
        bitsPushQueue.post {
            if(isActivated) {
                PushOpenRunnable(bitsPushSetting.getBitsPushServerUrl(), bitsPushSetting.getBitsPushBearerToken(), bitsPushStore.getDeviceId(), pushId, isLoggingEnabled).run()
            }
        }
    }

    fun syncDevices() {
        syncDevices(null)
    }

    fun syncDevices(apiHandler: ApiHandler?) {
        appLog(isLoggingEnabled, "${classNameTag}_syncDevices Start")
        // With no stored token, the sync continues from an asynchronous Firebase fetch; a failed
        // fetch reports an error to the handler.
        if(token == null) {
            appLog(isLoggingEnabled, "${classNameTag}_syncDevices fetchToken")
            fetchToken(object : ResponseCallback<String> {
                override fun success(token: String) {
                    doStartSyncDevicesRunnable(apiHandler)
                }
                override fun error(isNotAcceptable: Boolean?) {
                    bitsPushInactivated(apiHandler)
                }
            })
        } else {
            doStartSyncDevicesRunnable(apiHandler)
        }
    }
    /**
     * Never reached after a failed token fetch, since that path reports the error directly.
     */
    private fun doStartSyncDevicesRunnable(apiHandler: ApiHandler?) {
        // Checked before posting; right after a fetch this is true, because fetchToken stores the
        // token before calling success.
        if(isActivated) {
            bitsPushQueue.post {
                // Each sync has its own single retry.
                retryCount = 0
                startSyncDevicesRunnable(bitsPushStore, bitsPushSetting, apiHandler)
            }
        } else {
            bitsPushInactivated(apiHandler)
        }
    }
    private fun bitsPushInactivated(apiHandler: ApiHandler?) {
        callApiHandlerError(apiHandler)
        appLog(isLoggingEnabled, "${classNameTag}_syncDevices not Active")
    }

    private fun startSyncDevicesRunnable(bitsPushStore: BitsPushStore, bitsPushSetting: BitsPushSetting, apiHandler: ApiHandler?) {
        appLog(isLoggingEnabled, classNameTag)
        val callback = object : ResponseCallback<RegisterDeviceResponse> {
            override fun success(responseObject: RegisterDeviceResponse) {
                appLog(isLoggingEnabled, "${classNameTag}_syncDevices Successfully Finished")
                // The server's identifier replaces the stored device id, so the next sync sends
                // it.
                bitsPushStore.setDeviceId(responseObject.identifier)
                callApiHandlerSuccess(apiHandler)
            }

            override fun error(isNotAcceptable: Boolean?) {
                appLog(isLoggingEnabled, "${classNameTag}_syncDevices Failed Finished")
                // Only a 406 reply is retried; other failures go straight to the handler.
                if (isNotAcceptable == true) {
                    // Retry once with a cleared device id
                    if (retryCount == 0) {
                        // Example: the first not-acceptable reply sets retryCount to 1, clears the
                        // id and reposts; a second one sees 1 and reports an error.
                        retryCount++
                        bitsPushStore.setDeviceId(null)
                        // Posted again rather than called directly, so the retry runs as a
                        // separate queued task.
                        bitsPushQueue.post { startSyncDevicesRunnable(bitsPushStore, bitsPushSetting, apiHandler) }
                    } else {
                        callApiHandlerError(apiHandler)
                    }
                } else {
                    callApiHandlerError(apiHandler)
                }
            }
        }
        // Device id and token are read here, so a retry after the id was cleared sends a null
        // device id.
        val syncDevicesRunnable =
            SyncDevicesRunnable(bitsPushSetting.getBitsPushServerUrl(),
                bitsPushSetting.getBitsPushBearerToken(),
                bitsPushStore.getDeviceId(),
                bitsPushStore.getToken(),
                callback,
                isLoggingEnabled)
        // Runs synchronously, so the callback fires on the thread that runs this task.
        syncDevicesRunnable.run()
    }

    private fun fetchToken(callback: ResponseCallback<String>) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if(task.isSuccessful) {
                val token = task.result
                // An empty token counts as a failure, as does an unsuccessful task.
                if (token!!.isNotEmpty()) {
                    appLog(isLoggingEnabled, "${classNameTag}_fetchToken Successfully Finished")
                    // The token is stored before success is called, so isActivated is already true
                    // when the sync checks it.
                    this@BitsPushApplication.token = token

                    callback.success(token)
                } else {
                    appLog(isLoggingEnabled, "${classNameTag}_fetchToken Failed Finished")
                    callback.error(false)
                }
            } else {
                appLog(isLoggingEnabled, "${classNameTag}_fetchToken Failed Finished")
                callback.error(false)
            }
        }
    }

    private fun callApiHandlerSuccess(apiHandler: ApiHandler?) {
        apiHandler?.let {
            // When the lifecycle is below the required state, the handler is skipped rather than
            // deferred, so the result is lost.
            if(it.isReady)
                it.call(true)
        }
    }

    private fun callApiHandlerError(apiHandler: ApiHandler?) {
        apiHandler?.let {
            // Same readiness rule as success; both the inactive path and the sync failures report
            // through this.
            if(it.isReady)
                it.call(false)
        }
    }

    var environment: BuildFlavor
        get() = bitsPushStore.getEnvironment()
        set(environment) {
            // The field, the store and the setting are updated together, so later reads and
            // requests all use the new flavor.
            this@BitsPushApplication.buildFlavor = environment
            bitsPushStore.setEnvironment(environment)
            bitsPushSetting.updateBuildFlavor(environment)
        }

}
