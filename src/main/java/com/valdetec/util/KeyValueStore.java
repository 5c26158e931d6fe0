package com.valdetec.util;

/**
 * A simple persistent map.
 */
public interface KeyValueStore<T, K> {

    void put(T key, K value);

    K get(T key);

    void remove(T key);

    void clear();
}
