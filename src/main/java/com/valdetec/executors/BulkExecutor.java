package com.valdetec.executors;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A bulk executor can run a group of runnables together.
 */
public interface BulkExecutor extends Executor {

    /**
     * Execute a list of runnables
     *
     * @param list The list
     * @return The invocation
     */
    Future<Void> execute(List<Runnable> list);

    <V> Future<V> execute(Callable<V> callable);
}
