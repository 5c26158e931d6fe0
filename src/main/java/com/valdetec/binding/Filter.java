package com.valdetec.binding;

/**
 * Decides which items a {@link Filterable} keeps.
 */
public interface Filter<T> {

    boolean accept(T item);
}
