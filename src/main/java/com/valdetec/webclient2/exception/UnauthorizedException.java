/*
 * IOException with a fixed 401 message, thrown by the interceptor to drop requests.
 */
package com.valdetec.webclient2.exception;

import java.io.IOException;

public class UnauthorizedException extends IOException {

    public UnauthorizedException() {
    }

    @Override
    public String getMessage() {
        return "HTTP 401 Unauthorized - can't refresh token!";
    }
}
