package com.valdetec.util;

/**
 * Asserts! Make it easy to craft asserts in code.
 */
public class Asserts {

    /**
     * Use this method if you want to run an assertion somewhere during execution phase.
     * Typically used for active absurdity checking!
     *
     * @param expression The expression to test.
     * @param warning The message to show if this expression is invalid.
     */
    public static void assertTrue(boolean expression, String warning) {

        // This throws an unchecked exception on every run, whether or not the JVM enables the
        // assert keyword.
        if (!expression) {
            throw new RuntimeException("Assert failed!: " + warning);
        }

    }

}
