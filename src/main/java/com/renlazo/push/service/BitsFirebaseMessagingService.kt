/*
 * Receives Firebase messages and token updates. A new token is stored on the application object,
 * and the sync hook runs only for an activated device. Each message is copied into a string Bundle
 * and sent to the custom handler when isCustomizeAction is true, or otherwise to the default path,
 * which posts a notification through the configured DefaultPushNotification class.
 */
package com.renlazo.push.service

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renlazo.push.BitsPush
import com.renlazo.push.defaultimpl.DefaultPushNotification
import com.renlazo.push.util.BitsPushLogUtil

open class BitsFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val application = BitsPush.getBitsApplication(this)
        application.token = token

        BitsPushLogUtil.appLog(application.isLoggingEnabled, "called onNewToken_$token")

        // call onNewTokenSync() when device is ready to register again.
        if (application.isActivated) {
            // This is skipped before activation, so a token that arrives before registration is
            // only stored.
            onNewTokenSync()
        }
    }

    open fun onNewTokenSync() {
        // DO NOTHING FOR NOW
    }

    public override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val remoteMessageBundle = Bundle()

        // Every data value is a string, so the Bundle holds only strings, which
        // DefaultPushNotification reads with getString.
        for (entry in remoteMessage.data) {
            remoteMessageBundle.putString(entry.key, entry.value)
        }

        handleRemoteMessageData(remoteMessageBundle, isCustomizeAction())
    }

    private fun handleRemoteMessageData(remoteData : Bundle, isCustomAction : Boolean) {

        if (isCustomAction) {
            handleCustomizeAction(remoteData)
        } else {
            handleDefaultAction(remoteData)
        }
    }

    open fun handleDefaultAction(data: Bundle) {

        // The configured class is built through its constructor that takes a single Context.
        // Reflection throws if no such constructor exists, and the cast fails unless the class
        // extends DefaultPushNotification.
        val defaultMessagingHandlingImpl =
            BitsPush.getBitsApplication(applicationContext).pushNotification
                .getConstructor(Context::class.java).newInstance(applicationContext) as DefaultPushNotification

        // A notification posted earlier with the same id is replaced by notify below rather than
        // duplicated.
        val notificationId = defaultMessagingHandlingImpl.getNotificationId(data)
        val channelId = defaultMessagingHandlingImpl.getNotificationChannelId()

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // log all intent keys and values
        defaultMessagingHandlingImpl.getLogIntentBundleExtraToData(data)


        //avoid exception when client not  implement CHANNEL_ID
        if (channelId!=null) {
            // Since android Oreo notification channel is needed.
            notificationManager.notify(
                notificationId,
                defaultMessagingHandlingImpl
                    .createNotificationBuilderOnPushReceived(notificationId, data, channelId)
                    .build()
            )
        }
    }

    open fun handleCustomizeAction(data: Bundle) {

    }

    open fun isCustomizeAction(): Boolean {
        return false

    }


}
