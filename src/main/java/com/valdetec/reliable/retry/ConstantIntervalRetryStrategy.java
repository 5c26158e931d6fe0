/*
 * Returns the interval fixed at construction for every retry, whatever retry number is passed.
 */
package com.valdetec.reliable.retry;

public class ConstantIntervalRetryStrategy implements RetryStrategy {
    private int retryInterval;

    public ConstantIntervalRetryStrategy(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    @Override
    public int retryIntervalInSeconds(int retryNumber) {
        return retryInterval;
    }
}
