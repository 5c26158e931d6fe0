package com.valdetec.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Given a list of <code>options</code>, return them from the first, back up to the first. 0, 1, 2, 0, 1, 2.
 */
public class RoundRobinSelectionStrategy<T> extends SelectionStrategyBase<T> {

    AtomicInteger counter = new AtomicInteger();

    @Override
    public T select() {
        // Every time we use this strategy, we'll rotate to the next number.
        int current = counter.getAndIncrement();

        // We'll wrap around to 0 once we reach the end.
        if (current >= size) {
            // On wrap this call returns index 0, so the counter restarts at 1. With size 3 the
            // sequence runs 0, 1, 2, 0, 1.
            counter.set(1);
            current = 0;
        }

        return options.get(current);
    }

}
