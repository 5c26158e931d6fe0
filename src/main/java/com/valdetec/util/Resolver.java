package com.valdetec.util;

/**
 * Given a simple key, we're gonna return a value. This is not a "rich" lookup.
 */
public interface Resolver<TKey, TValue> {

    /**
     * Implementations may throw any exception when a key cannot be resolved.
     */
    TValue resolve(TKey key) throws Exception;

}
