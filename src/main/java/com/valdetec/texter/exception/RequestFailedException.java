package com.valdetec.texter.exception;

import java.io.IOException;

/**
 * The server answered, but with a status that the retries could not turn into a success. The
 * message names the status code and the URL.
 */
public class RequestFailedException extends IOException {

    public RequestFailedException(int statusCode, String message) {
        super(message);
    }
}
