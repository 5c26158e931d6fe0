package com.valdetec.texter.exception;

import java.io.IOException;

/**
 * A request could not be delivered: the last attempt ended in an I/O error rather than an HTTP
 * status.
 */
public class RequestDeliveryFailedException extends IOException {

    public RequestDeliveryFailedException(String message) {
        super(message);
    }
}
