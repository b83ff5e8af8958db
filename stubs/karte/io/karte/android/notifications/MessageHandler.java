/*
 * Stand-in for the KARTE SDK's push message handler (see io.karte.android.KarteApp). A KARTE push
 * carries "krt_push_notification" = "true" and its attributes as JSON in "krt_attributes".
 */
package io.karte.android.notifications;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageHandler {
    private MessageHandler() {
    }

    public static boolean canHandleMessage(RemoteMessage message) {
        return "true".equals(message.getData().get("krt_push_notification"));
    }

    /** The title and body of a KARTE push; null for another message or unreadable attributes. */
    public static KarteAttributes extractKarteAttributes(RemoteMessage message) {
        String json = message.getData().get("krt_attributes");
        if (!canHandleMessage(message) || json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            KarteAttributes attributes = new KarteAttributes();
            attributes.title = object.optString("title");
            attributes.body = object.optString("body");
            return attributes;
        } catch (JSONException e) {
            return null;
        }
    }
}
