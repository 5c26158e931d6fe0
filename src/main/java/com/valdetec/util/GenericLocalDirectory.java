package com.valdetec.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Files values under keys; each key's values sit in a collection made by the factory.
 */
public class GenericLocalDirectory<TKey, TValue> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Orders the values of sorted collections by hashCode.
     */
    public static final Comparator COMPARATOR = HashCodeComparator.getInstance();

    private final Factory<Collection<TValue>> factory;
    private final Map<TKey, Collection<TValue>> map = new HashMap<TKey, Collection<TValue>>();

    public GenericLocalDirectory(Factory<Collection<TValue>> factory) {
        this.factory = factory;
    }

    public synchronized void add(TKey key, TValue value) {
        Collection<TValue> values = map.get(key);
        if (values == null) {
            try {
                values = factory.create();
            } catch (Exception e) {
                throw new IllegalStateException("Could not create the collection for " + key, e);
            }
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * The values filed under the key, or null if there are none.
     */
    public synchronized Collection<TValue> get(TKey key) {
        return map.get(key);
    }
}
