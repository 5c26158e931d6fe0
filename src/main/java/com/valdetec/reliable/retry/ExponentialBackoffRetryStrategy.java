package com.valdetec.reliable.retry;

/**
 * The first retry waits the initial interval, and each later one multiplies the wait by the
 * factor: (1000, 2.0) gives 1000, 2000, 4000 and so on. Capped at Integer.MAX_VALUE.
 */
public class ExponentialBackoffRetryStrategy implements RetryStrategy {
    private int initialInterval;
    private double factor;

    public ExponentialBackoffRetryStrategy(int initialInterval, double factor) {
        this.initialInterval = initialInterval;
        this.factor = factor;
    }

    @Override
    public int retryIntervalInSeconds(int retryNumber) {
        double interval = initialInterval * Math.pow(factor, Math.max(retryNumber, 1) - 1);
        return (int) Math.min(interval, Integer.MAX_VALUE);
    }
}
