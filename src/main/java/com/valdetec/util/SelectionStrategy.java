package com.valdetec.util;

import java.util.List;

/**
 * This is a decoupled implementation of a "selection strategy".
 */
public interface SelectionStrategy<T> {

    /**
     * Retrieves the list of options from which we'll select.
     *
     * @return The list of options
     */
    List<T> getOptions();

    /**
     * Sets the list of options from which we'll select.
     *
     * @param options
     * The list of options
     */
    void setOptions(List<T> options);

    /**
     * Retrieves the next option, according to this strategy.
     *
     * @return The selected option.
     */
    T select();

}
