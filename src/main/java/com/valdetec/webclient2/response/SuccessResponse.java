/*
 * Base holder of a success flag, readable but with no setter.
 */
package com.valdetec.webclient2.response;

public class SuccessResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
