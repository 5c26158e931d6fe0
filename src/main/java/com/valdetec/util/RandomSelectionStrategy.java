package com.valdetec.util;

import java.util.List;
import java.util.Random;

/**
 * Given a collection of <code>options</code>, randomly select and return one of the options.
 */
public class RandomSelectionStrategy<T> extends SelectionStrategyBase<T> {

    /**
     * The seed comes from the clock, so two instances created in the same millisecond pick the
     * same sequence.
     */
    private Random random = new Random(System.currentTimeMillis());

    public RandomSelectionStrategy() {
    }

    public RandomSelectionStrategy(List<T> strings) {
        this.setOptions(strings);
    }

    @Override
    public T select() {
        // The index is drawn uniformly from 0 to size minus one.
        return options.get(random.nextInt(size));
    }
}
