/*
 * Combines the Cache operations with iteration over key-value entries, as DiskCache provides.
 */
package com.valdetec.cache;

import java.util.Map;

public interface IterableCache<TKey, TValue> extends Cache<TKey, TValue>, Iterable<Map.Entry<TKey, TValue>> {

}
