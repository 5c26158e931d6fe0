package com.valdetec.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * I am a simple number generator that will just constantly add 1 to my internal count and return
 * that value.
 */
public class AutoNumberGenerator implements Generator<Long> {

    private static final long DELTA = 1L;

    /**
     * The count starts at 0, so the first next() returns 1. The atomic add gives concurrent
     * callers distinct values.
     */
    private AtomicLong number = new AtomicLong();

    /**
     * Add 1 to my previous value and return that result.
     */
    @Override
    public Long next() {

        return number.addAndGet(DELTA);

    }
}
