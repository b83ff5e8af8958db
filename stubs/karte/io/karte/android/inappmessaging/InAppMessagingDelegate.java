/*
 * Stand-in for the KARTE SDK's in-app messaging delegate (see io.karte.android.KarteApp).
 */
package io.karte.android.inappmessaging;

import android.net.Uri;

public abstract class InAppMessagingDelegate {
    /** Whether a link tapped in an in-app message is opened. */
    public boolean shouldOpenURL(Uri url) {
        return true;
    }
}
