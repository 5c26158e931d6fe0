/*
 * Contract for setting, clearing and checking a Filter over T.
 */
package com.valdetec.binding;

public interface Filterable<T> {
    void setFilter(Filter<T> filter);

    void clearFilter();

    boolean isFiltered();
}
