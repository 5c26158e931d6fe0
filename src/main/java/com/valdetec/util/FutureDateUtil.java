/*
 * Builds dates offset from the current clock and checks whether a date has passed; a date exactly
 * equal to now already counts as expired.
 */
package com.valdetec.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FutureDateUtil {

    public static Date inFuture(long amount, TimeUnit unit) {
        return new Date(System.currentTimeMillis() + unit.toMillis(amount));
    }

    public static Date in30Seconds() {
        return inFuture(30, TimeUnit.SECONDS);
    }

    /**
     * True once the date has passed.
     */
    public static boolean isExpired(Date date) {
        return date.getTime() <= System.currentTimeMillis();
    }
}
