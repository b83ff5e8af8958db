/*
 * Receives push tokens and messages and routes them between KARTE and
 * BitsFirebaseMessagingService. New tokens go to both. Messages KARTE recognises are turned into a
 * title/message Bundle and shown through handleDefaultAction, and all other messages go to the
 * parent.
 */
package com.renlazo.push.service;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.renlazo.push.PushService;

import io.karte.android.notifications.KarteAttributes;
import io.karte.android.notifications.MessageHandler;
import io.karte.android.notifications.Notifications;

public class PushMessagingService extends BitsFirebaseMessagingService {

    /**
     * 新しいPushTokenを受け取った際に、親クラスの処理に加えてKARTEにもTokenを登録する。
     */
    @Override
    public void onNewToken(String pushToken) {
        super.onNewToken(pushToken);
        // --- Add KARTE hook -------------->
        Notifications.registerFCMToken(pushToken);
        // ---------------------------------------------<
    }

    /**
     * KARTEが処理できるメッセージであればKARTE用に処理し、それ以外は親クラスに委譲する。
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // --- Add KARTE hook -------------->
        if (MessageHandler.canHandleMessage(message)) {
            // The else below has no braces and binds to the super call past the comment lines, so
            // only messages KARTE cannot handle reach the parent.
            handleKARTEMessageReceived(message);
        } else
        // ---------------------------------------------<
        super.onMessageReceived(message);
    }

    @Override
    public void onNewTokenSync() {
        super.onNewTokenSync();
        // Passing null means this sync shows no result notification.
        PushService.getInstance().syncPushDeviceInfo(this, null);
    }
    // region Implementation
    // Convert RemoteMessage parameter to Java Bundle and handle Message.
    private void handleKARTEMessageReceived(RemoteMessage message) {
        Bundle extra = remoteMessageAdapter(message);
        if (extra != null) {
            // デフォルト処理を行う。
            handleDefaultAction(extra);
        }
    }

    // Convert RemoteMessage to Java-Bundle (compatible with the android standard push notification)
    private Bundle remoteMessageAdapter(RemoteMessage message) {
        KarteAttributes attributes = MessageHandler.extractKarteAttributes(message);
        if (attributes == null) {
            // A null result makes handleKARTEMessageReceived drop the message without showing
            // anything.
            return null;
        }
        Bundle ret = new Bundle();
        // The KARTE body is stored under the key "message", next to "title".
        ret.putString("title", attributes.title);
        ret.putString("message", attributes.body);
        return ret;
    }
    // endregion
}
