/*
 * Static helpers that convert a string list to an array, fetch a list's first item, reject null or
 * empty arguments, and add entries to maps that may still be null. The map helpers return the map
 * they used, so callers must keep the returned reference.
 */
package com.valdetec.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidCollectionUtil {

    //used to return String[]
    public static final String[] EMPTY_STRING_ARRAY = new String[0];


    /**
     * The zero-length constant only gives toArray the element type, so a new array of the list's
     * size is returned. The shared constant is never filled. A null list throws
     * NullPointerException.
     */
    public static String[] toStringArray(List<String> list) {
        return list.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Return first item if list is not null or empty
     */
    public static <T> T getFirst(List<T> list) {

        if ( CollectionUtil.isNullOrEmpty(list) ) {
            return null;
        }

        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Only null, empty Collections and empty Object arrays throw. Other objects pass after the
     * null check, and so do primitive arrays such as int[], because they are not Object[].
     */
    public static void assertNotNullEmpty(Object arg) {
        if( arg == null ) {
            throw new IllegalArgumentException("Not supported: null parameter!");
        }
        if( arg instanceof Collection ) {
            assertNotNullEmptyCollection((Collection)arg);
        } else if ( arg instanceof Object[] ) {
            assertNotNullEmptyArray((Object[])arg);
        }
    }

    private static void assertNotNullEmptyCollection(Collection<?> c) {
        if( c.isEmpty() ) {
            throw new IllegalArgumentException("Not supported: empty collection ");
        }
    }

    private static void assertNotNullEmptyArray(Object[] o) {
        if( o.length < 1 ) {
            throw new IllegalArgumentException("Not supported: empty array ");
        }
    }

    /**
     * The value is appended to the list stored under the key. If map is null, a HashMap is created
     * first.
     */
    public static <TKey, TValue> Map<TKey, List<TValue>> putNestedList(Map<TKey, List<TValue>> map, TKey key, TValue value) {
        if (map == null) {
            map = new HashMap<TKey, List<TValue>>();
        }

        List<TValue> items = map.get(key);

        // When CollectionUtil.isNullOrEmpty reports the stored list, a new ArrayList is stored
        // under the key, and later values go into that list.
        if (CollectionUtil.isNullOrEmpty(items)) {
            items = new ArrayList<TValue>();
            map.put(key, items);
        }

        items.add(value);

        return map;
    }

    /**
     * The call site must use the returned map, since a null argument gets a new HashMap that only
     * the return value carries.
     */
    public static <TKey, TValue> Map<TKey, TValue> put(Map<TKey, TValue> map, TKey key, TValue value) {
        if (map == null) {
            map = new HashMap<TKey, TValue>();
        }

        map.put(key, value);
        return map;
    }


}
