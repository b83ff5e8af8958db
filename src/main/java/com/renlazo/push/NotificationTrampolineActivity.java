/*
 * Handles a tap on a notification built by PushNotification: it reads the push_id and
 * notificationId extras, reports the open through BitsPush, cancels the tapped notification,
 * launches the app's launcher activity, and always finishes itself so it never stays on screen.
 */
package com.renlazo.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.cyvatro.sbitoshinapp.SbiToshinApplication;
import jp.co.cyvatro.sbitoshinapp.util.LogUtil;

/**
 * 通知タップアクション（{@link com.renlazo.push.notification.PushNotification#createPendingIntentOnNotificationTapped(int, Bundle)}）による挙動例。
 */
public class NotificationTrampolineActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 通知に対するタップ操作をAPIに送信
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            String pushId = bundle.getString("push_id");
            // getInt returns 0 when the key is absent. PushNotification adds the key only when the
            // push carried extras, and with no extras this whole block is skipped.
            int notificationId = bundle.getInt("notificationId");
            if(!TextUtils.isEmpty(pushId)) {
                // Open APIの送信
                try {
                    // A non-numeric push_id makes parseInt throw; the catch logs it, so cancelling
                    // and launching still run.
                    BitsPush.INSTANCE.open(SbiToshinApplication.getInstance(), Integer.parseInt(pushId));
                }catch (Exception e){
                    LogUtil.d("BitsPush:","Open Exception:"+e.getMessage());
                }
            }

            // プッシュで出した通知を消す
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);

            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));

        }
        finish();

        // ※開発者向けメモ
        // 通知生成時（PendingIntent生成時）に通知IDをIntentのExtraにセットし、通知IDに対して対応する通知をNotificationServiceから削除する
    }
}
