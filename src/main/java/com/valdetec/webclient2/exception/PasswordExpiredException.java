/*
 * Checked exception holding just a message; it adds no fields.
 */
package com.valdetec.webclient2.exception;

public class PasswordExpiredException extends Exception {

    public PasswordExpiredException(String message) {
        super(message);
    }
}
