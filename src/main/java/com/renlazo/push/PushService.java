/*
 * Configures the push library and the app's notification channels, and syncs this device's push
 * registration. setup must run first: it stores the PushInfo, picks logging and environment from
 * the build_type string, and registers the default channel. syncPushDeviceInfo activates the
 * device when needed and then syncs. When a Lifecycle is given, the sync callback registers a
 * second channel and posts a notification showing the push token and device ID. All callers share
 * the one instance returned by getInstance.
 */
package com.renlazo.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;

import com.renlazo.push.setting.BuildFlavor;

import jp.co.cyvatro.sbitoshinapp.R;

public class PushService {

    public PushInfo pushInfo;

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final PushService instance = new PushService();

    public void setup(Context context, PushInfo info){
        this.pushInfo = info;
        //PUSH環境設定
        String buildType = context.getString(R.string.build_type);

        // Logging is on for every build type except exactly "PRODUCT".
        BitsPush.INSTANCE.setLoggingEnabled(context,!buildType.equals("PRODUCT"));

        BuildFlavor flavor=null;
        switch (buildType){
            case "DEVELOP":
                flavor=BuildFlavor.DEV;
                break;
            case "UAT":
                flavor=BuildFlavor.UAT;
                break;
            case "PRODUCT":
                flavor=BuildFlavor.PROD;
                break;
            // Any other value, such as "MULTI", falls back to UAT, so the environment is never
            // left null.
            default:
                flavor=BuildFlavor.UAT;
                break;
        }
        BitsPush.INSTANCE.setEnvironment(context, flavor);

        createChannel(context);
    }

    /**
     * デバイス情報をu-pushに同期させる。
     * 未アクティベートの場合はアクティベートしてから同期する。
     */
    public void syncPushDeviceInfo(Context context, Lifecycle lifecycle){
        // This step is skipped when the device is already activated, so repeated calls only sync.
        if (!BitsPush.INSTANCE.isActivated(context)) {
            BitsPush.INSTANCE.activate(context);
        }
        syncOnRefreshDeviceInfo(context,lifecycle);
    }

    /**
     * デバイス情報を同期する。
     * Lifecycle指定時は、同期完了後に通知チャンネルを登録して同期結果を通知表示する。
     * @param context
     */
    private void syncOnRefreshDeviceInfo(Context context, Lifecycle lifecycle){
        // A null lifecycle syncs without a callback, so no result notification is shown.
        if(lifecycle==null){
            BitsPush.INSTANCE.syncDevices(context);
        }else{
            BitsPush.INSTANCE.syncDevices(context, new ApiHandler(lifecycle, Lifecycle.State.INITIALIZED) {
                @Override
                public void call(boolean synced) {
                    // The channel is created before notifying because on API 26+ a notification
                    // posted to an unregistered channel is not shown.
                    createSyncCallBackChannel(context);
                    sendSyncCallBackNotification(context);
                }
            });
        }
    }

    /**
     * PushTokenとDeviceIdを通知で表示する
     * @param context
     */
    private void sendSyncCallBackNotification(Context context) {
        // A notification channel should be created before launching the notification.
        String channelId = context.getString(R.string.sync_callback_channel_id);

        // The text reads "Token = ", then the token on the next line, a blank line, then "DeviceId
        // = " with the ID on the line below.
        String pushTokenInfo="Token = " + "\n" + BitsPush.INSTANCE.getBitsPushToken(context)
                +"\n"+"\n"
                +"DeviceId = "+ "\n" + BitsPush.INSTANCE.getBitsDeviceId(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.default_img) // drawableであること
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle("")
                        .bigText(pushTokenInfo))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT); // 通知の優先度

        // Because the ID is fixed, each new sync result replaces the previous notification instead
        // of adding another.
        int notificationId = 100;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * 同期結果の通知表示用のチャンネルをシステムに登録する
     * @param context
     */
    private void createSyncCallBackChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId=context.getString(R.string.sync_callback_channel_id);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            // getNotificationChannel returns null for an ID that is not registered, so the channel
            // is registered only on the first call.
            if(channel == null){
                String channelName = context.getString(R.string.sync_callback_channel_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }


    /**
     * Uses the same check-then-create steps as createSyncCallBackChannel, but for the default
     * channel that setup registers.
     */
    private void createChannel(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            String channelId = context.getString(R.string.default_notification_channel_id);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            if(channel == null){
                String channelName = context.getString(R.string.default_notification_channel_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    public static PushService getInstance() {
        return instance;
    }
}
