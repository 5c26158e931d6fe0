/*
 * IOException subclass that RetrofitManager throws when the saved base URL is empty.
 */
package com.valdetec.webclient2.exception;

import java.io.IOException;

public class UnableCreateWebClientException extends IOException {

    public UnableCreateWebClientException(String message) {
        super(message);
    }
}
