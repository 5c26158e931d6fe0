/*
 * Checked exception whose sole content is a caller-supplied message.
 */
package com.valdetec.webclient2.exception;

public class NotAuthenticatedException extends Exception {

    public NotAuthenticatedException(String message) {
        super(message);
    }
}
