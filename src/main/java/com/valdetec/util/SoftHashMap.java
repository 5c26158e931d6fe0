/*
 * Caches values behind soft references so the garbage collector may reclaim them, with each
 * wrapper also carrying its key. Every public call drains the reference queue through purge,
 * dropping the entries whose values were reclaimed, so reads work on an up-to-date map.
 */
package com.valdetec.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap whose values are softly held: the garbage collector may drop them under memory
 * pressure, and their entries then disappear from the map.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, SoftValue<K, V>> map = new HashMap<K, SoftValue<K, V>>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    private static class SoftValue<K, V> extends SoftReference<V> {
        /**
         * Kept strongly so purge can still find and remove the entry after the value itself is
         * gone.
         */
        private final K key;

        private SoftValue(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    @Override
    public V get(Object key) {
        purge();
        SoftValue<K, V> value = map.get(key);
        return value == null ? null : value.get();
    }

    @Override
    public boolean containsKey(Object key) {
        // A key whose value was reclaimed, or was put as null, reports false here.
        return get(key) != null;
    }

    @Override
    public V put(K key, V value) {
        purge();
        SoftValue<K, V> old = map.put(key, new SoftValue<K, V>(key, value, queue));
        return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
        purge();
        SoftValue<K, V> old = map.remove(key);
        return old == null ? null : old.get();
    }

    @Override
    public void clear() {
        // Clearing first means purge then only empties the queue of wrappers that are no longer in
        // the map.
        map.clear();
        purge();
    }

    @Override
    public int size() {
        purge();
        return map.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        purge();
        // A snapshot: edits to the returned set or its entries never reach this map.
        Set<Entry<K, V>> entries = new HashSet<Entry<K, V>>();
        for (Entry<K, SoftValue<K, V>> entry : map.entrySet()) {
            V value = entry.getValue().get();
            if (value != null) {
                entries.add(new SimpleEntry<K, V>(entry.getKey(), value));
            }
        }
        return entries;
    }

    /**
     * Removes the entries whose values were collected.
     */
    @SuppressWarnings("unchecked")
    private void purge() {
        Reference<? extends V> reference;
        while ((reference = queue.poll()) != null) {
            SoftValue<K, V> value = (SoftValue<K, V>) reference;
            // The identity check spares a newer value under the same key; e.g. put(k,a), a is
            // reclaimed, put(k,b): a's wrapper no longer matches, so b stays.
            if (map.get(value.key) == value) {
                map.remove(value.key);
            }
        }
    }
}
