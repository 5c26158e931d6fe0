package com.valdetec.texter.components.scheduling;

/**
 * A Runnable with a priority for {@link PriorityWorkUnitRunner}; lower numbers run first.
 */
public class PrioritizableRunnable implements Runnable {

    public final int priority;
    private final Runnable runnable;

    public PrioritizableRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
