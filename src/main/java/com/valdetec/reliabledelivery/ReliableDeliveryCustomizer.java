/*
 * Holds one static, settable content provider authority, which the delivery feature reads when it
 * acquires a provider client to recreate its table, so a new value only affects later lookups.
 */
package com.valdetec.reliabledelivery;

public final class ReliableDeliveryCustomizer {
    /**
     * Content provider authority.
     * Defaults to ReliableDeliveryRequestContentProvider canonical class name.
     */
    private static String AUTHORITY = ReliableDeliveryRequestContentProvider.class.getCanonicalName();

    private ReliableDeliveryCustomizer() {
    }

    public static String getAuthority() {
        return AUTHORITY;
    }

    public static void setAuthority(String authority) {
        AUTHORITY = authority;
    }
}
