/*
 * Stand-in for the KARTE SDK's event tracker (see io.karte.android.KarteApp): events are logged
 * under the tag "KARTE", not sent.
 */
package io.karte.android.tracking;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private Tracker() {
    }

    public static void track(String name, Map<String, Object> values) {
        Log.d("KARTE", "track " + name + " " + values);
    }
}
