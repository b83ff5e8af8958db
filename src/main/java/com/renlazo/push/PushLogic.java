package com.renlazo.push;

import android.content.Context;
import android.os.Bundle;

/**
 * Implemented to react when a push notification is tapped.
 */
public interface PushLogic {
    /**
     * 通知タップ時のアクション。
     * @param context Context
     * @param notificationId NotificationId
     * @param extra PushMessageに含まれていたExtra。
     */
    void onNotificationTapped(Context context, Integer notificationId, Bundle extra);
}
