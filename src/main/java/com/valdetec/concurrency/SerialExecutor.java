/*
 * Queues tasks and passes them one at a time to another executor. The next task starts only when
 * the previous one finishes, even if it throws.
 */
package com.valdetec.concurrency;

import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs the tasks one at a time on the given executor.
 */
class SerialExecutor implements Executor {

    private final Queue<Runnable> tasks;
    private final Executor executor;
    private Runnable active;

    SerialExecutor(Executor finalExecutor) {
        this(finalExecutor, 10);
    }

    SerialExecutor(Executor finalExecutor, int capacity) {
        this.executor = finalExecutor;
        // The queue is bounded, to ten by default. Once ten tasks are waiting behind the running
        // one, execute throws RejectedExecutionException.
        this.tasks = new LinkedBlockingQueue<Runnable>(capacity);
    }

    @Override
    public synchronized void execute(final Runnable command) {
        boolean accepted = tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (!accepted) {
            throw new RejectedExecutionException("Task queue is full");
        }

        // Starts the chain only when nothing is running; otherwise the finally block of the
        // running task picks up the next one.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        // When the queue is empty, active becomes null, so the next execute call starts a new
        // chain.
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }

}
