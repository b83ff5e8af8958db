/*
 * Stand-in for the KARTE SDK's push attributes (see io.karte.android.KarteApp).
 */
package io.karte.android.notifications;

public class KarteAttributes {
    public String title;
    public String body;
}
