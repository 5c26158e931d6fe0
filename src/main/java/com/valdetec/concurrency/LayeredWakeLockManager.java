package com.valdetec.concurrency;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.valdetec.events.Observer;
import com.valdetec.important.Scheduler;
import com.valdetec.important.ScopedScheduler;
import com.valdetec.important.schedulers.TimerScheduler;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.HashCodeComparator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counted locks by key, all backed by one shared partial wakelock.
 * <p/>
 * Have the ability to support a lock that doesn't expire.
 */
public class LayeredWakeLockManager implements WakeLockManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LayeredWakeLockManager.class);
    /**
     * A lock held longer than this many milliseconds is logged as a warning when released.
     */
    private static final long MAX_ALLOWED_DURATION = 1000;
    /**
     * One partial wake lock per process, shared by every manager and key; volatile for the
     * double-checked creation in getWakeLock.
     */
    private static volatile WakeLock WAKE_LOCK;
    private static final String NAME = LayeredWakeLockManager.class.getSimpleName();

    protected final PowerManager powerManager;
    /**
     * Scheduler to release locks.
     */
    private final Scheduler scheduler;
    /**
     * The locks by key, all holding the shared wakelock from the powermanager.
     */
    private Map<String, Tuple> locks = new HashMap<>(10);

    /**
     * Runs when a scheduled timeout fires. The deadline has passed, so isExpired holds and one
     * release removes the lock whatever its count.
     */
    private final Observer<String> onScheduleComplete = new Observer<String>() {
        @Override
        public void notify(Object sender, String item) {

            boolean locked;

            try {
                locked = locks.containsKey(item);
            } catch (Exception e) {
                LOGGER.warn("Null key? " + item);
                return;
            }

            if (!locked) {
                // short circuit
                return;
            }

            // someone expired on us.
            release(item);
        }
    };

    /**
     * One key's entry: its count and deadline. Each Tuple takes one reference on the shared wake
     * lock when created and gives it back in destroy.
     */
    private static class Tuple {
        private String key;
        private String tag;
        private long start;
        private long finish;

        /**
         * Expiration time in milliseconds; 0 means never expire.
         **/
        private long expiration;
        private int hitCount = 1;

        private Tuple(PowerManager powerManager, String key, int expiration) {
            this.key = key;
            this.tag = UUID.randomUUID().toString();

            WakeLock lock = getWakeLock(powerManager);
            WakeLockDetector.put(tag, lock);
            lock.acquire();

            this.start = new Date().getTime();

            // 0 keeps the lock until its count reaches zero; otherwise an absolute deadline, e.g.
            // 5000 at now = 1000000 gives 1005000.
            if (expiration == 0) {
                this.expiration = 0;
            } else {
                this.expiration = System.currentTimeMillis() + expiration;
            }
        }

        /**
         * Expired once the count reaches zero or the deadline has passed, whichever comes first.
         */
        public boolean isExpired() {

            if (hitCount <= 0) {
                return true;
            }

            if (expiration != 0 && expiration < System.currentTimeMillis()) {
                return true;
            }

            return false;
        }

        public boolean decrement() {

            if (hitCount <= 0) {
                // if already expired has the ability to return true multiple times. The caller has to be "ok" with this
                return true;
            }

            --hitCount;

            return isExpired();
        }

        public synchronized void increment() {
            ++hitCount;
        }

        public void destroy(PowerManager powerManager) {

            WakeLock lock = getWakeLock(powerManager);

            finish = new Date().getTime();

            // Gives back this Tuple's reference; the isHeld guard avoids releasing a lock that
            // holds no references, which Android rejects with an exception.
            if (lock.isHeld()) {
                lock.release();
            }
        }

        @Override
        public String toString() {
            return String.format("[lock: %s, %d, %s]", key, getDuration(), hitCount);
        }

        // For tracking purpose
        private long getDuration() {
            return isExpired() ? finish - start : new Date().getTime() - start;
        }

        /**
         * finish is only set in destroy, so non-zero means this Tuple's reference was already
         * released.
         */
        public boolean isDestroyed() {
            return finish != 0;
        }
    }

    /**
     * Create with a powermanager instance and scheduler from the in process
     * interface.
     *
     * @param powerManager To acquire locks
     * @param scheduler    To release locks after some time.
     */
    public LayeredWakeLockManager(PowerManager powerManager, Scheduler scheduler) {
        this.powerManager = powerManager;

        // A supplied scheduler is wrapped in a ScopedScheduler with the constructing thread's name
        // plus "|"; without one a TimerScheduler is used.
        if (scheduler != null) {
            this.scheduler = new ScopedScheduler(scheduler, Thread.currentThread().getName() + "|");
        } else {
            this.scheduler = new TimerScheduler();
        }

        // Timeouts come back through onScheduleComplete, which releases the timed-out key.
        this.scheduler.onScheduleComplete(onScheduleComplete);
    }

    public LayeredWakeLockManager(Context context) {
        this(AndroidUtil.getPowerManager(context), null);
    }

    /**
     * @param context   android context
     * @param scheduler the scheduling mechanism used to release locks.
     */
    public LayeredWakeLockManager(Context context, Scheduler scheduler) {
        this(AndroidUtil.getPowerManager(context), scheduler);
    }

    protected static WakeLock getWakeLock(PowerManager powerManager) {

        // Double-checked creation: the first PowerManager passed in creates the lock, and later
        // ones are ignored.
        if (WAKE_LOCK == null) {
            synchronized (LayeredWakeLockManager.class) {
                if (WAKE_LOCK == null) {
                    WAKE_LOCK = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
                    // With reference counting, each acquire needs its own release, so the lock
                    // stays held until every Tuple is destroyed.
                    WAKE_LOCK.setReferenceCounted(true);
                }
            }
        }

        return WAKE_LOCK;
    }

    private boolean hasMoreLocks() {
        WakeLock wakeLock = getWakeLock(this.powerManager);
        // True while any Tuple still holds a reference on the shared lock.
        return wakeLock != null && wakeLock.isHeld();
    }

    /**
     * @param key the key for the lock.
     */
    @Override
    public void acquire(String key) {
        acquire(key, 0);
    }

    /**
     * Acquire a lock for given key, until expiration in MS when it should automatically expire.
     *
     * @param key        Unique key for each lock
     * @param expiration Expiration in milliseconds. 0 means never expire.
     */
    @Override
    public synchronized void acquire(String key, int expiration) {

        // The whole call holds this manager's monitor, as release does, so two callers cannot
        // create two Tuples for one key and no acquire raises the count of a Tuple being removed.
        Tuple tuple = locks.get(key);

        if (tuple == null) {
            synchronized (this) {
                tuple = locks.get(key);
                if (tuple == null) {
                    tuple = new Tuple(this.powerManager, key, expiration);
                    // Only timed locks get a scheduled release. A repeat acquire only raises the
                    // count, keeps the first deadline and ignores its own expiration.
                    if (expiration != 0) {
                        scheduleWakelockTimeout(key, expiration);
                    }
                    locks.put(key, tuple);
                } else {
                    tuple.increment();
                }
            }
        } else {

            synchronized (tuple) {
                tuple.increment();
            }
        }
    }

    @Override
    public synchronized void release(String key) {
        Tuple tuple = locks.get(key);

        if (tuple == null) {
            return;
        }
        synchronized (tuple) {
            // The entry is removed and the wake lock given back only once the count hits zero or
            // the deadline has passed; isDestroyed stops a second release from repeating this.
            if (tuple.decrement() && tuple.isExpired() && !tuple.isDestroyed()) {
                locks.remove(key);
                if (scheduler != null) {
                    // Only timed locks have a pending schedule to cancel.
                    if (tuple.expiration != 0)
                        scheduler.cancel(key);
                }
                tuple.destroy(powerManager);

                long duration = tuple.getDuration();
                if (duration > MAX_ALLOWED_DURATION) {
                    LOGGER.warn(tuple + " alive for " + duration);
                }
            }
        }
    }

    /**
     * Release all the expired locks.
     */
    @Override
    public synchronized void releaseExpiredLocks() {
        // One release per expired Tuple is enough because isExpired already holds for it.
        for (Tuple tuple : getExpiredLocks()) {
            release(tuple.key);
        }
    }

    @Override
    public boolean isHeld(String key) {
        WakeLock wakeLock = getWakeLock(this.powerManager);

        Tuple lock = locks.get(key);

        // A key counts as held only while its entry exists, has not expired and the shared lock is
        // still held.
        return lock != null && !lock.isExpired() && wakeLock.isHeld();
    }

    /**
     * All expired locks.
     */
    private Set<Tuple> getExpiredLocks() {

        // Collected into a separate set so release can remove entries from locks while no
        // iteration over it is running.
        Set<Tuple> expired = new TreeSet<>(HashCodeComparator.<Tuple>getInstance());
        for (String key : locks.keySet()) {

            Tuple tuple = locks.get(key);

            if (tuple.isExpired()) {
                expired.add(tuple);
            }
        }

        return expired;
    }


    /**
     * Schedule for the WakeTimeout
     */
    private void scheduleWakelockTimeout(String key, int expiration) {
        // Fires at now + expiration ms under the key as request id, which onScheduleComplete
        // receives back.
        this.scheduler.schedule(key, FutureDateUtil.inFuture(expiration, TimeUnit.MILLISECONDS));
    }
}
