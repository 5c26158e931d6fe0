package com.valdetec.util.phone;

/**
 * Thrown when a phone number cannot be parsed or formatted; callers fall back to the raw number.
 */
public class FallbackParserException extends Exception {

    public FallbackParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
