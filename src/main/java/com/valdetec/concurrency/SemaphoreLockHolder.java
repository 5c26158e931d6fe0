/*
 * Hands out one shared monitor object per client id from a single process-wide instance. The
 * object is created on the first request for that id.
 */
package com.valdetec.concurrency;

import java.util.HashMap;
import java.util.Map;

public class SemaphoreLockHolder {

    private static SemaphoreLockHolder instance;
    //clientID is key, value is semaphore lock
    private Map<String, Object> lockHolder = new HashMap<>();

    public synchronized static SemaphoreLockHolder getInstance() {
        if (instance == null) {
            instance = new SemaphoreLockHolder();
        }
        return instance;
    }

    /**
     * Synchronized, so two threads asking for a new id at once get the same object; a null id is
     * stored as a HashMap key like any other.
     */
    public synchronized Object getSemaphoreLock(String clientID) {

        Object lock = lockHolder.get(clientID);

        if (lock != null)
            return lock;

        lockHolder.put(clientID, new Object());
        return lockHolder.get(clientID);
    }
}
