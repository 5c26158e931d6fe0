package com.valdetec.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders objects by their hashCode, so objects with equal hash codes compare as equal.
 */
public class HashCodeComparator<T> implements Comparator<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final HashCodeComparator INSTANCE = new HashCodeComparator();

    @SuppressWarnings("unchecked")
    public static <T> HashCodeComparator<T> getInstance() {
        return (HashCodeComparator<T>) INSTANCE;
    }

    @Override
    public int compare(T lhs, T rhs) {
        return Integer.compare(lhs.hashCode(), rhs.hashCode());
    }
}
