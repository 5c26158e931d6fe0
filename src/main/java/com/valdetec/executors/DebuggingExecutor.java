/*
 * Turns any Executor into an ExecutorService by counting accepted tasks. execute raises running
 * under the lock, and a wrapper task lowers it exactly once, either when the task ends or when
 * handing it on throws. shutdown sets a flag that makes execute reject new tasks, and it passes
 * the shutdown on if the inner executor is itself an ExecutorService. isTerminated and
 * awaitTermination read the flag and the count together, and finished wakes any waiting callers.
 */
package com.valdetec.executors;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExecutorService over a plain Executor that logs each task's start, duration and failure. After
 * shutdown new tasks are rejected; tasks already handed on still run.
 */
public class DebuggingExecutor extends AbstractExecutorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggingExecutor.class);

    private final Executor executor;
    private boolean shutdown;
    private int running;

    public DebuggingExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(final Runnable runnable) {
        synchronized (this) {
            if (shutdown) {
                throw new RejectedExecutionException(executor + " is shut down");
            }
            running++;
        }

        // Prevents a double decrement. If the inner executor runs the wrapper on the calling
        // thread and the task throws, both the wrapper's finally and the outer catch run, but only
        // the first to flip the flag calls finished.
        final AtomicBoolean counted = new AtomicBoolean(false);
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    LOGGER.debug("Running " + runnable + " on " + executor);
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        LOGGER.error("Task " + runnable + " failed", e);
                        throw e;
                    } finally {
                        LOGGER.debug("Finished " + runnable + " in " + (System.currentTimeMillis() - start) + " ms");
                        if (counted.compareAndSet(false, true)) {
                            finished();
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            if (counted.compareAndSet(false, true)) {
                finished();
            }
            throw e;
        }
    }

    private synchronized void finished() {
        running--;
        notifyAll();
    }

    @Override
    public synchronized void shutdown() {
        shutdown = true;
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown();
        // Returns an empty list because this class keeps no queue of its own; tasks already handed
        // on are not recalled.
        return Collections.emptyList();
    }

    @Override
    public synchronized boolean isShutdown() {
        return shutdown;
    }

    @Override
    public synchronized boolean isTerminated() {
        // e.g. if two tasks are accepted and then shutdown is called, this stays false until both
        // wrappers have called finished.
        return shutdown && running == 0;
    }

    @Override
    public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (!isTerminated()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            // wait releases the lock so finished can run. The loop rechecks after every wake-up,
            // including spurious ones, and recomputes the time left.
            wait(left);
        }
        return true;
    }
}
