package com.valdetec.reliable;

import com.valdetec.concurrent.ObservableFuture;
import com.valdetec.important.Worker;
import com.valdetec.reliable.retry.RetryStrategy;
import com.valdetec.util.SerializingUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Durable work queue. enqueueWork stores an item in the database; a heartbeat runs the due items.
 * An item's work type is the qualified name of a {@link Worker} class with a no-argument
 * constructor, and its parameters are handed to the worker's execute; the heartbeat waits for the
 * returned future. A worker that throws, or whose future fails, is retried after the retry
 * strategy's delay (in milliseconds, as the app's strategies give it); the heartbeat stays up
 * until the retries it scheduled are done. After every heartbeat, the cleaning rate decides how
 * often old completed items are removed: 5 percent is every 20th heartbeat.
 */
public class ReliableDeliveryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryService.class);

    private static final int RESULT_SUCCEEDED = 1;
    private static final int RESULT_FAILED = -1;

    private ReliableDeliveryDatabase database;
    private RetryStrategy defaultRetryStrategy;
    private double databaseCleaningRatePercentage;
    private double cleaningCredit;

    private final AtomicInteger runningHeartbeatCount = new AtomicInteger();
    /**
     * Keys of the items a heartbeat is running right now, so no item runs twice at once.
     */
    private final Set<String> workingKeys = ConcurrentHashMap.newKeySet();
    /**
     * Next retry time of each item that failed in this process and is not done yet.
     */
    private final Map<String, Long> pendingRetries = new ConcurrentHashMap<>();
    private final Object wakeUp = new Object();
    /**
     * Set by enqueueWork, under wakeUp; a heartbeat clears it before each look at the database.
     */
    private boolean workAdded;

    public void setDatabase(ReliableDeliveryDatabase database) {
        this.database = database;
    }

    public void setDefaultRetryStrategy(RetryStrategy defaultRetryStrategy) {
        this.defaultRetryStrategy = defaultRetryStrategy;
    }

    public void setDatabaseCleaningRatePercentage(double databaseCleaningRatePercentage) {
        this.databaseCleaningRatePercentage = databaseCleaningRatePercentage;
    }

    public int getRunningHeartbeatCount() {
        return runningHeartbeatCount.get();
    }

    /**
     * Stores the work and wakes a heartbeat that is waiting for a retry. Returns the item's key.
     */
    public String enqueueWork(String workType, Serializable parameters) throws IOException {
        String key = database.enqueue(workType, SerializingUtil.serialize(parameters));
        synchronized (wakeUp) {
            workAdded = true;
            wakeUp.notifyAll();
        }
        return key;
    }

    /**
     * Runs due items until none is left, waiting for the retries it scheduled, then maybe cleans
     * the database. Runs on the caller's thread.
     */
    public void runHeartbeat() {
        runningHeartbeatCount.incrementAndGet();
        boolean running = true;
        try {
            while (running) {
                synchronized (wakeUp) {
                    workAdded = false;
                }
                boolean ranAny = false;
                for (ReliableDeliveryWork work : database.getIncompleteWork(new HashSet<>(workingKeys))) {
                    if (!workingKeys.add(work.getUniqueKey())) {
                        continue;
                    }
                    try {
                        // Another heartbeat may have run the item since the list was read.
                        ReliableDeliveryWork stored = database.getByUniqueKey(work.getUniqueKey());
                        if (stored != null && stored.getDateCompleted() <= 0 && stored.getNextRetryAttempt() <= System.currentTimeMillis()) {
                            run(stored);
                            ranAny = true;
                        }
                    } finally {
                        workingKeys.remove(work.getUniqueKey());
                    }
                }
                if (ranAny) {
                    continue;
                }
                Long nextRetry = nextPendingRetry();
                // Stopping happens under the lock enqueueWork takes, so work enqueued after the
                // look above is either seen here or finds no heartbeat running.
                synchronized (wakeUp) {
                    if (workAdded) {
                        continue;
                    }
                    if (nextRetry == null) {
                        running = false;
                        runningHeartbeatCount.decrementAndGet();
                    } else {
                        wakeUp.wait(Math.max(1, nextRetry - System.currentTimeMillis() + 1));
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("Reliable delivery heartbeat interrupted.");
        } finally {
            if (running) {
                runningHeartbeatCount.decrementAndGet();
            }
        }

        cleanDatabaseAtRate();
    }

    /**
     * The earliest pending retry. A retry whose time has passed is checked against the database:
     * an item that is gone or done is dropped, one still held back (or run by another heartbeat)
     * is looked at again later.
     */
    private Long nextPendingRetry() {
        long now = System.currentTimeMillis();
        Long next = null;
        for (Map.Entry<String, Long> entry : pendingRetries.entrySet()) {
            long time = entry.getValue();
            if (time <= now) {
                ReliableDeliveryWork stored = database.getByUniqueKey(entry.getKey());
                if (stored == null || stored.getDateCompleted() > 0) {
                    pendingRetries.remove(entry.getKey());
                    continue;
                }
                time = stored.getNextRetryAttempt() > now ? stored.getNextRetryAttempt() : now + 1000;
                entry.setValue(time);
            }
            next = next == null ? time : Math.min(next, time);
        }
        return next;
    }

    private void run(ReliableDeliveryWork work) {
        long now = System.currentTimeMillis();
        work.setWorkingTimestamp(now);
        database.update(work);

        try {
            Worker<Serializable, ?> worker = (Worker<Serializable, ?>) Class.forName(work.getWorkType()).newInstance();
            Serializable parameters = SerializingUtil.deserialize(work.getParameters());
            ObservableFuture<?> result = worker.execute(parameters);
            if (result != null) {
                result.get();
            }

            work.setDateCompleted(System.currentTimeMillis());
            work.setLastResultCode(RESULT_SUCCEEDED);
            pendingRetries.remove(work.getUniqueKey());
            LOGGER.debug("Completed reliable work " + work.getUniqueKey() + " of type " + work.getWorkType());
        } catch (Exception e) {
            int attempts = work.getFailedAttemptCount() + 1;
            long nextRetry = System.currentTimeMillis() + defaultRetryStrategy.retryIntervalInSeconds(attempts);
            work.setFailedAttemptCount(attempts);
            work.setLastResultCode(RESULT_FAILED);
            work.setNextRetryAttempt(nextRetry);
            pendingRetries.put(work.getUniqueKey(), nextRetry);
            LOGGER.warn("Reliable work " + work.getUniqueKey() + " of type " + work.getWorkType()
                    + " failed (attempt " + attempts + "); retrying at " + nextRetry, e);
        }

        work.setWorkingTimestamp(0);
        database.update(work);
    }

    private void cleanDatabaseAtRate() {
        boolean clean;
        synchronized (this) {
            cleaningCredit += databaseCleaningRatePercentage;
            clean = cleaningCredit >= 100.0;
            if (clean) {
                cleaningCredit -= 100.0;
            }
        }
        if (clean) {
            database.runDatabaseCleanOperation();
        }
    }
}
