/*
 * Unchecked wrapper for a cause; a delivery failure carrying it deletes the row instead of
 * scheduling a retry.
 */
package com.valdetec.reliabledelivery;

public class NonRetryableRuntimeException extends RuntimeException {
    public NonRetryableRuntimeException(Throwable e) {
        super(e);
    }
}
