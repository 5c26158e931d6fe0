package com.valdetec.executors;

import java.util.concurrent.Executor;

/**
 * Base for executors that decorate another executor. Without one, tasks run on the calling
 * thread.
 */
public abstract class ExecutorAdapterBase implements Executor {

    protected final Executor executor;

    public ExecutorAdapterBase(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable runnable) {
        if (executor == null) {
            runnable.run();
        } else {
            executor.execute(runnable);
        }
    }
}
