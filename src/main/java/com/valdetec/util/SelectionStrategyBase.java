package com.valdetec.util;

import java.util.List;

/**
 * Holds the options and their count for the selection strategies.
 */
public abstract class SelectionStrategyBase<T> implements SelectionStrategy<T> {

    protected List<T> options;
    protected int size;

    @Override
    public List<T> getOptions() {
        return options;
    }

    @Override
    public void setOptions(List<T> options) {
        this.options = options;
        this.size = options == null ? 0 : options.size();
    }
}
