/*
 * Stand-in for the KARTE SDK (io.karte.android), a marketing service that no registry serves.
 * Only the members this app calls; it sends nothing anywhere and writes to the log instead.
 */
package io.karte.android;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

public final class KarteApp {
    static final String TAG = "KARTE";
    private static Application application;
    private static String appKey;

    private KarteApp() {
    }

    /** Keeps the application and the app key of its "karte_app_key" string resource. */
    public static void setup(Application app) {
        application = app;
        int id = app.getResources().getIdentifier("karte_app_key", "string", app.getPackageName());
        appKey = id == 0 ? null : app.getString(id);
        Log.d(TAG, "setup appKey=" + appKey);
    }

    public static void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }
}
