package com.renlazo.push.defaultimpl

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.renlazo.push.BitsPush
import com.renlazo.push.util.BitsPushLogUtil
import com.renlazo.push.util.BitsPushUtil

/**
 * Supplies the default notification for a push; subclasses override the open hooks to change id,
 * channel, content or tap target.
 */
open class DefaultPushNotification(val context: Context) {

    /**
     * Falls back to id 0 when push_id is absent, so such pushes all share one notification slot. A
     * non-numeric push_id throws NumberFormatException.
     */
    open fun getNotificationId(data: Bundle) : Int {
        val idString = data.getString("push_id", "0")
        return Integer.valueOf(idString!!)
    }

    open fun getNotificationChannelId() : String? {
        return BitsPush.getBitsPushNotificationChannelId(context)
    }

    /**
     * Values that are not Strings log as null, because getString returns null for them.
     */
    fun getLogIntentBundleExtraToData(data: Bundle) {
        val keySet = data.keySet()
        val iterator = keySet.iterator()

        while (iterator.hasNext()) {
            val key = iterator.next()
            BitsPushLogUtil.appLog(BitsPush.getBitsApplication(context).isLoggingEnabled,
                this.javaClass.simpleName + "_" + String.format(": %s => %s", key, data.getString(key)))
        }
    }

    /**
     * Auto-cancel removes the notification once it is tapped.
     */
    open fun createNotificationBuilderOnPushReceived(notificationId : Int, data: Bundle, channelId : String): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, channelId).also {
            it.setSmallIcon(getNotificationIconResourceId())
            it.setContentTitle(getNotificationTitle(data))
            it.setContentText(getNotificationMessage(data))
            it.setContentIntent(createPendingIntentOnNotificationTapped(notificationId, data))
            it.setAutoCancel(true)
        }
    }

    open fun getNotificationIconResourceId() : Int {
        return BitsPush.getBitsApplication(context).iconResourceId
    }

    open fun getNotificationTitle(data: Bundle): String? {
        return data.getString("title")
    }

    open fun getNotificationMessage(data: Bundle): String? {
        return data.getString("message")
    }

    /**
     * Returns null when no main activity is found, and the notification then has no tap action.
     */
    open fun createPendingIntentOnNotificationTapped(notificationId: Int, data: Bundle?): PendingIntent? {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)

        val activityName: String? =
            BitsPushUtil.getMainActivityName(context.applicationContext)
        var resultPendingIntent: PendingIntent? = null
        if (activityName != null) {

            // The whole push Bundle is passed as extras so the launched activity can read the
            // payload.
            val mainIntent: Intent =
                Intent.makeMainActivity(ComponentName(context.packageName, activityName))
            if (data != null) {
                mainIntent.putExtras(data)
            }
            mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out of
            // your app to the Home screen.
            val stackBuilder = TaskStackBuilder.create(context)
            // Adds the Intent that starts the Activity to the top of the stack
            if (mainIntent != null) {
                stackBuilder.addNextIntentWithParentStack(mainIntent)
            }


            // The notification id is the request code, so each notification keeps its own
            // PendingIntent and FLAG_UPDATE_CURRENT only refreshes a repeated id. FLAG_IMMUTABLE is
            // needed because Android 12 and later require a mutability flag.
            resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return resultPendingIntent
    }


}
