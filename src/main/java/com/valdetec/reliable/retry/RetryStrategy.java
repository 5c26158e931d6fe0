/*
 * Maps a retry number to the wait before that retry.
 */
package com.valdetec.reliable.retry;

public interface RetryStrategy {
    int retryIntervalInSeconds(int retryNumber);
}
