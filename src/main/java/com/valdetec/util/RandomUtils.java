package com.valdetec.util;

public class RandomUtils {

    /**
     * Determine whether we should do a random event
     *
     * @param percentage a number 0-100 that is of percent chance
     * @return true if we should do the random event
     */
    public static boolean randomEvent(int percentage) {
        // Values at or below 0 never fire, and values at or above 100 always fire, without drawing
        // a random number.
        if (percentage <= 0)
            return false;

        if (percentage >= 100)
            return true;

        return Math.abs((long)Math.floor(Math.random() * System.currentTimeMillis())) % 100 < percentage;
    }

    /**
     * Determine whether we should do a random event by double
     *
     * @param percentage a number 0-100 that is of percent chance
     * @return true if we should do the random event
     */
    public static boolean randomEvent(double percentage) {
        if (percentage <= 0)
            return false;

        if (percentage >= 100)
            return true;

        // Math.random() * 100 falls in [0, 100), so a percentage of 12.5 fires about 12.5% of the
        // time.
        return (Math.random() * 100) < percentage;
    }

}
