/*
 * Customises how incoming pushes are shown. It takes the parent's notification builder and adds an
 * expanded text style with the title and message plus top priority. It also sets the status bar
 * icon and makes a tap open NotificationTrampolineActivity with the push extras plus the
 * notification ID.
 */
package com.renlazo.push.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.renlazo.push.NotificationTrampolineActivity;
import com.renlazo.push.defaultimpl.DefaultPushNotification;

import jp.co.cyvatro.sbitoshinapp.R;

/**
 * u-pushのPush生成（値の取り出し、通知表示のためのNotificationBuilder生成）に関するDefaultImplementといくつかの処理を拡張
 */
public class PushNotification extends DefaultPushNotification {
    private final Context context;

    public PushNotification(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 親クラスで生成したNotificationBuilderに、タイトルとメッセージのBigTextStyleと優先度を設定する。
     */
    @Override
    public NotificationCompat.Builder createNotificationBuilderOnPushReceived(int notificationId, Bundle extra, String channelId) {
        NotificationCompat.Builder builder = super.createNotificationBuilderOnPushReceived(notificationId, extra, channelId);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(this.getNotificationTitle(extra)).setSummaryText(this.getNotificationMessage(extra));
        builder.setStyle(style);
        // PRIORITY_MAX only affects devices below API 26; newer devices use the channel's
        // importance.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        return builder;
    }

    @Override
    public int getNotificationIconResourceId() {
        return R.mipmap.statusbar_icon;
    }

    /**
     * 通知タップ時にNotificationTrampolineActivityを起動するPendingIntentを生成する。
     */
    @Override
    public PendingIntent createPendingIntentOnNotificationTapped(int notificationId, Bundle extra) {
        // NotificationTrampolineActivityは、通知タップに対するイベントをAPIに送信処理したのち、アプリ起動をするActivity（詳細は、NotificationTrampolineActivityのコメント参照）
        Intent intent = new Intent(this.context, NotificationTrampolineActivity.class);
        if(extra != null){
            // タップで通知削除をさせるためにExtraにNotificationIdをセットする
            extra.putInt("notificationId", notificationId);
            intent.putExtras(extra);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        stackBuilder.addNextIntent(intent);
        // Using the notification ID as the request code gives each notification its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent that
        // has the same ID.
        return stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
