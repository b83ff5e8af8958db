/*
 * Stand-in for the KARTE SDK's user sync (see io.karte.android.KarteApp): there is no KARTE user
 * to sync, so the page gets no script.
 */
package io.karte.android.core.usersync;

import android.webkit.WebView;

public final class UserSync {
    private UserSync() {
    }

    public static void setUserSyncScript(WebView webView) {
    }
}
