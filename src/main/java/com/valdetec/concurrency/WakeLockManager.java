/*
 * Contract for acquiring, checking and releasing wakelocks by string key, optionally with a
 * timeout.
 */
package com.valdetec.concurrency;

public interface WakeLockManager {
    void acquire(String key);

    void acquire(String key, int timeout);

    boolean isHeld(String key);

    void release(String key);

    void releaseExpiredLocks();
}
