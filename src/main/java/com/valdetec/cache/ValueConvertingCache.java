/*
 * Adapts a cache that stores one value type into a cache of another type. get reads the stored
 * value and restores it through the converter, and put converts the value before writing it.
 * exists, delete and clear go straight to the inner cache. A conversion failure in either
 * direction is logged rather than thrown.
 */
package com.valdetec.cache;

import com.valdetec.concurrency.RestorableConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache that converts the value to a different type
 *
 */
public class ValueConvertingCache<TKey, TValue, TOldValue> implements Cache<TKey, TValue> {

    private static final Logger logger = LoggerFactory.getLogger(ValueConvertingCache.class);

    private final Cache<TKey, TOldValue> internal;
    private final RestorableConverter<TValue, TOldValue> converter;

    public ValueConvertingCache(Cache<TKey, TOldValue> internal, RestorableConverter<TValue, TOldValue> converter) {
        this.internal = internal;
        this.converter = converter;
    }

    @Override
    public TValue get(TKey key) {
        TOldValue oldValue = this.internal.get(key);

        // Stays null both on a miss and on a failed restore, so callers cannot tell the two apart.
        TValue value = null;
        if (oldValue != null) {
            try {
                value = this.converter.restore(oldValue);
            } catch (Exception e) {
                logger.error("Error converting " + oldValue, e);
            }
        }

        return value;
    }

    @Override
    public void put(TKey key, TValue value) {

        // A null value skips the converter and is written to the inner cache as null.
        if (value != null) {
            try {
                // If convert throws, nothing is written and any previous entry for the key is removed.
                this.internal.put(key, this.converter.convert(value));
            } catch (Exception e) {
                logger.error("Error converting " + value, e);
                this.internal.delete(key);
            }
        } else {
            this.internal.put(key, null);
        }
    }

    @Override
    public boolean exists(TKey key) {
        // Reports the stored entry even when restoring it would fail, so exists can be true while
        // get returns null.
        return this.internal.exists(key);
    }

    @Override
    public void delete(TKey key) {
        this.internal.delete(key);
    }

    @Override
    public void clear() {
        this.internal.clear();
    }

}
