/*
 * Runs intent work inside a service while holding wake locks so the CPU stays awake until the work
 * ends. Callers go through sendWakefulWork, which acquires a process-wide partial wake lock, tags
 * the intent with WAKEFUL_INTENT and starts the service. The service then takes its own
 * per-instance lock around doWakefulWork, and in a finally block releases that lock and, for
 * tagged intents, the global one. Both locks are reference counted, so each acquire needs one
 * matching release before the lock drops. Each acquire, and each release that leaves a lock no
 * longer held, is recorded with WakeLockDetector.
 */
package com.valdetec.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.valdetec.concurrency.WakeLockDetector;
import com.valdetec.util.AndroidUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.service.RoboService;

/**
 * An extension of RoboService that acquires wakelocks automatically when intents are processed.
 * <p/>
 * Do not call this directly: make sure you send your intents with sendWakefulWork.
 */
public abstract class WakefulService extends RoboService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WakefulService.class);

    private static final String GLOBAL_WAKE_LOCK_NAME = WakefulService.class.getSimpleName();
    /**
     * Shared by all instances and by the static sendWakefulWork; it is volatile so the thread that
     * starts the service and the service thread see the same lock object.
     */
    private static volatile WakeLock GLOBAL_WAKE_LOCK = null;

    private final String WAKE_LOCK_NAME = "particular-lock";
    /**
     * Created on this instance's first acquire and then reused for every later intent.
     */
    private volatile WakeLock WAKE_LOCK = null;

    @Override
    public void onStart(Intent intent, int startId) {
        onHandleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);

        // START_STICKY lets the system restart the service after it is killed; such a restart can
        // deliver a null intent, which onHandleIntent ignores.
        return START_STICKY;
    }

    protected final void onHandleIntent(Intent intent) {
        // Returns before any lock is taken, so the releases in the finally block below are not
        // reached for these intents.
        if (intent == null || intent.getAction() == null) {
            LOGGER.trace("Not waking for null intent or /intent/received/null");
            return;
        }

        LOGGER.debug(String.format("onHandleIntent(%s)", intent.getAction()));

        try {
            acquireWakeLock();

            if (!doWakefulWork(intent)) {
                LOGGER.debug("Didn't know what to do with intent: " + intent);
            }
        } catch (Exception e) {
            LOGGER.error("Exception doing wakefulWork", e);
        } finally {
            // Runs whether doWakefulWork returns false or throws, so the acquire above is always
            // matched; the global lock is released only for intents tagged by sendWakefulWork,
            // which acquired it.
            releaseWakeLock();

            if (intent.getBooleanExtra("WAKEFUL_INTENT", false)) {
                releaseGlobalWakeLock();
            }
        }
    }

    /**
     * Attempt to do the work for the given intent.
     *
     * @param intent The intent to work with
     * @return true if the Intent was recognized. False if we don't know what to do with it.
     */
    protected abstract boolean doWakefulWork(Intent intent) throws Exception;

    private void acquireWakeLock() {
        // Storing the returned lock makes the next call reuse this same counted lock instead of
        // creating another.
        WAKE_LOCK = acquireWakeLock(getApplicationContext(), WAKE_LOCK_NAME, WAKE_LOCK);
    }

    private static void acquireGlobalWakeLock(Context context) {
        GLOBAL_WAKE_LOCK = acquireWakeLock(context, GLOBAL_WAKE_LOCK_NAME, GLOBAL_WAKE_LOCK);
    }

    protected void releaseGlobalWakeLock() {
        Context context = getApplicationContext();
        releaseWakeLock(GLOBAL_WAKE_LOCK_NAME, getGlobalWakeLock(context));
    }

    protected void releaseWakeLock() {
        releaseWakeLock(WAKE_LOCK_NAME, WAKE_LOCK);
    }

    protected void releaseWakeLock(String name, WakeLock wakeLock) {
        // With reference counting, acquired twice and released once leaves isHeld true, so the
        // detector entry is removed only after the last release.
        if (wakeLock.isHeld()) {
            LOGGER.trace("Releasing wakelock: " + name);

            wakeLock.release();

            if (!wakeLock.isHeld()) {
                WakeLockDetector.remove(name, wakeLock);
            }
        }
    }

    protected static WakeLock acquireWakeLock(Context context, String wakeLockName, WakeLock wakeLock) {
        // Reuses the lock passed in when it is not null, otherwise creates one; callers must keep
        // the returned lock.
        WakeLock correctLock = getOrCreateWakeLock(context, wakeLockName, wakeLock);

        LOGGER.trace("Acquiring wakelock: " + wakeLockName);

        correctLock.acquire();
        WakeLockDetector.put(wakeLockName, correctLock);
        return correctLock;
    }

    private static synchronized WakeLock getOrCreateWakeLock(Context context, String name, WakeLock wakeLock) {
        return getOrCreateWakeLock(AndroidUtil.getPowerManager(context), name, wakeLock);
    }

    private static synchronized WakeLock getOrCreateWakeLock(PowerManager powerManager, String name, WakeLock wakeLock) {
        if (wakeLock != null) {
            return wakeLock;
        }

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
        // Each acquire raises the count and each release lowers it; the lock is held while the
        // count is above zero.
        wakeLock.setReferenceCounted(true);

        return wakeLock;
    }

    private static synchronized WakeLock getGlobalWakeLock(Context context) {
        // Creates the global lock if none exists yet in this process; a freshly created lock is
        // not held, so the release that follows does nothing.
        return GLOBAL_WAKE_LOCK = getOrCreateWakeLock(context, GLOBAL_WAKE_LOCK_NAME, GLOBAL_WAKE_LOCK);
    }

    public static void sendWakefulWork(Context context, Class<?> targetService, String action) {
        Intent intent = new Intent(context, targetService);
        intent.setAction(action);
        sendWakefulWork(context, intent);
    }

    public static void sendWakefulWork(Context context, Intent intent) {
        // The global lock is acquired first; the intent must name its component explicitly,
        // because that class name is loaded to check the target type.
        acquireGlobalWakeLock(context);

        ComponentName component = intent.getComponent();

        Class clazz = null;

        try {
            clazz = Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Could not find class: " + component.getClassName());
        }

        // This extra makes onHandleIntent release the global lock once the work finishes.
        intent.putExtra("WAKEFUL_INTENT", true);

        if (clazz == null) {
            throw new NullPointerException("class");
        }

        // Only a WakefulService subclass runs onHandleIntent, the code that releases the global
        // lock.
        if (!WakefulService.class.isAssignableFrom(clazz)) {
            throw new RuntimeException("The serviceClass must be wakeful!");
        }

        context.startService(intent);
    }

    @Override
    public String toString() {
        return "[WakefulService]";
    }

}
