/*
 * Runs tasks through a wrapped executor while holding a wake lock for each task. The lock is keyed
 * by the executor's name, its toString and the task's toString. It is acquired before handoff and
 * released when the task ends, even if the task throws. If the handoff itself fails, it is
 * released at once.
 */
package com.valdetec.executors;

import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.util.StringUtil;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeLockExecutor extends ExecutorAdapterBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(WakeLockExecutor.class);

    private final WakeLockManager wakeLockManager;
	private final String name;
	
	public WakeLockExecutor(WakeLockManager wakeLockManager) {
		this(wakeLockManager, null, "");
	}
	
	public WakeLockExecutor(final WakeLockManager wakeLockManager, final Executor executor, final String name) {
		super(executor);
	
		this.wakeLockManager = wakeLockManager;
		this.name = name;
	}
	
	@Override
    public void execute(final Runnable runnable) {
        // Submitting the same runnable instance twice through the same executor builds the same
        // key both times.
        final String key = StringUtil.join(name, "-", toString(), runnable.toString());
		// The lock is taken before handoff, so it is already held if another thread starts the
		// task straight away.
		this.wakeLockManager.acquire(key);
		
		try {
            super.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception ex) {

                        LOGGER.error("Exception running : " + ex);
                    } finally {
                        LOGGER.trace(String.format("Releasing wakelock (key: %s, runnable: %s)", key, runnable));
                        wakeLockManager.release(key);
                    }
                }
            });
		} catch (Throwable t) {
			// If the handoff fails, the task never runs, so the lock is released here to balance
			// the acquire. The failure is then rethrown to the caller.
			this.wakeLockManager.release(key);
			throw t;
		}
	}
	
}
