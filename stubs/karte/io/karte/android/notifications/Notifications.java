/*
 * Stand-in for the KARTE SDK's notifications (see io.karte.android.KarteApp): the token is kept
 * and logged, not sent.
 */
package io.karte.android.notifications;

import android.util.Log;

public final class Notifications {
    private static String fcmToken;

    private Notifications() {
    }

    public static void registerFCMToken(String token) {
        fcmToken = token;
        Log.d("KARTE", "registerFCMToken " + token);
    }
}
