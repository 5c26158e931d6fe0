/*
 * Null-tolerant emptiness checks and adds, so callers can treat a null collection or map as empty
 * and create a list only when the first item arrives.
 */
package com.valdetec.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtil {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean exists(Collection<?> collection) {
        return !isNullOrEmpty(collection);
    }

    /**
     * Adds the item, creating the list first when it is null; returns the list.
     */
    public static <T> List<T> add(List<T> list, T item) {
        if (list == null) {
            // The caller must keep the returned reference, since assigning the parameter does not
            // change the caller's variable.
            list = new ArrayList<T>();
        }
        list.add(item);
        return list;
    }

    public static <T> Collection<T> add(Collection<T> collection, T item) {
        if (collection == null) {
            // A null argument always becomes an ArrayList, whatever collection type the caller
            // expects.
            collection = new ArrayList<T>();
        }
        collection.add(item);
        return collection;
    }
}
