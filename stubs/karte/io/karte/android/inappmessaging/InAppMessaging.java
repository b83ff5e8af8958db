/*
 * Stand-in for the KARTE SDK's in-app messaging (see io.karte.android.KarteApp): no messages come,
 * so the delegate is only kept.
 */
package io.karte.android.inappmessaging;

public final class InAppMessaging {
    private static InAppMessagingDelegate delegate;

    private InAppMessaging() {
    }

    public static void setDelegate(InAppMessagingDelegate delegate) {
        InAppMessaging.delegate = delegate;
    }
}
