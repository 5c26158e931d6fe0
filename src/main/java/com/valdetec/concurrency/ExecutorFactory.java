package com.valdetec.concurrency;

import java.util.concurrent.Executor;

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
}
