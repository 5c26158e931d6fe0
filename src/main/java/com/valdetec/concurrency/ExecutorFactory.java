package com.valdetec.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Produces executors by name; each call returns a new executor.
 */
public interface ExecutorFactory {

    /**
     * Creates an executor.
     *
     * @param name a name for this executor, to help identify it
     * @return a new java.util.concurrent.Executor to help with running things in a thread pool
     */
    Executor create(String name);

    /**
     * The default executor: a cached thread pool whose threads carry the given name, so idle
     * threads end after a minute.
     */
    static Executor newInstance(final String name) {
        return Executors.newCachedThreadPool(runnable -> new Thread(runnable, name));
    }
}
