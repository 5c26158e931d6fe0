/*
 * Plugs in a factory that makes a fresh ArrayList per key, so values under one key keep their
 * order and may repeat.
 */
package com.valdetec.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A directory whose values keep the order they were added in.
 */
public class ListDirectory<TKey, TValue> extends GenericLocalDirectory<TKey, TValue> {

    private static final long serialVersionUID = 1L;

    public ListDirectory() {
        super(new ListFactory<TValue>());
    }

    /**
     * Serializable so that the directory, which keeps this factory in a field, can itself be
     * serialized.
     */
    private static class ListFactory<T> implements Factory<Collection<T>>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public Collection<T> create() {
            return new ArrayList<T>();
        }
    }
}
