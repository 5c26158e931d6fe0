/*
 * Checked exception carrying only the message its thrower supplies.
 */
package com.valdetec.webclient2.exception;

public class LoginFailedException extends Exception {

    public LoginFailedException(String message) {
        super(message);
    }
}
