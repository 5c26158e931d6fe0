package com.valdetec.reliabledelivery;

import android.content.ContentProviderClient;

import com.valdetec.events.Observer;
import com.valdetec.framework.Application;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.important.Scheduler;
import com.valdetec.important.ScopedScheduler;
import com.valdetec.reliable.retry.ExponentialBackoffRetryStrategy;
import com.valdetec.reliable.retry.RetryStrategy;
import com.valdetec.reliabledelivery.queries.ReliableDeliveryRequestParameterizedPreparedQuery;
import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.StringUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows you to enqueue actions to be delivered at a later date. This allows you to enqueue XHRs and fire and forget.
 *
 * If successful, we will remove it from the database.
 */
public class ReliableDeliveryFeature extends Feature<AndroidConfiguration> implements Observer {

    public static final UriAgent DELIVERY_TRANSMIT = new UriAgent("/delivery/transmit");
    public static final UriAgent DELIVERY_ENQUEUE = new UriAgent("/delivery/enqueue");
    private static final String WILD_CARD = "%";
    private static final String FLUSH_ACTION = "com.valdetec.reliabledelivery.FLUSH";
    private static final String FAILURE_URI = "/delivery/send/error";
    /**
     * Rows older than this are deleted on flush: 1000 * 60 * 60 * 9 = 32,400,000 ms, nine hours.
     * It is not final, so code in the package can change it.
     */
    protected static long expireTimeMillis =  1000L * 60L * 60L * 9L;
    private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryFeature.class);
    @Inject
    private android.app.Application application;
    @Inject
    private Scheduler scheduler;
    /**
     * Supplies the delay for each retry number that scheduleRetry passes in.
     */
    private RetryStrategy retryStrategy = new ExponentialBackoffRetryStrategy(1000, 2.0);
    /**
     * Counts consecutive failures across all requests, not per request; onSuccess resets it to 0.
     */
    private int retryAttemptCount;

    /**
     * Picks the earliest retryable row across all strategies (the "%" wildcard) and hands it to
     * transmit. It holds the feature lock so two flushes cannot claim the same row.
     */
    private Callback doFlush = new Callback() {
        @Override
        public void notify(String eventName, EventData data) throws Exception {
            synchronized (ReliableDeliveryFeature.this) {

                ReliableDeliveryRequest request;

                try {
                    // Find the earliest retryable row of any strategy.
                    request = ReliableDeliveryRequestParameterizedPreparedQuery.getEarliestRetryable(application.getContentResolver(), WILD_CARD);

                } catch (IllegalStateException ex) {
                    // We have a state where we can't query, most likely
                    LOGGER.error("");
                    LOGGER.error("Could not query reliable delivery table; table not available? ", ex);
                    LOGGER.debug("Recreating table...");

                    // The table is rebuilt and this flush ends; nothing is sent until the next
                    // flush event arrives.
                    ContentProviderClient providerClient = application.getContentResolver().acquireContentProviderClient(ReliableDeliveryCustomizer.getAuthority());
                    ReliableDeliveryRequestContentProvider provider = (ReliableDeliveryRequestContentProvider) providerClient.getLocalContentProvider();

                    // You're definitely in a weird state now.
                    provider.recreateTable();

                    // A client from acquireContentProviderClient must be released.
                    providerClient.release();

                    return;
                }

                if (request != null) {

                    // Expired rows are deleted, and a new flush is published so the next row is
                    // considered at once.
                    boolean expired = isExpired(request);
                    if (expired) {
                        // Clean up the expired messages.
                        deleteExpired(request);

                        // Move on to the next request
                        parent.publish("/delivery/flush");

                        return;
                    }

                    // we have a response from the database
                    LOGGER.debug("Transmitting request with id: " + request.id);

                    // We have to set this ahead of time, just in case it fails-immediate
                    request.setRetrying(true);
                    ReliableDeliveryRequestParameterizedPreparedQuery.update(application.getContentResolver(), request);

                    // The published copy carries retrying=true, so doTransmit accepts it even
                    // though the stored row is already marked retrying.
                    parent.publish("/delivery/transmit", request);

                } else {

                    // If rows remain but none qualify yet, poll again in 30 seconds. notify treats
                    // the "retry" key as a plain flush.
                    int count = ReliableDeliveryRequestParameterizedPreparedQuery.getCount(application.getContentResolver());
                    if (count > 0) {
                        // We have 0 items matching this query but rows remain, means we should
                        // "check again later".
                        scheduler.schedule("retry", FutureDateUtil.in30Seconds());
                    }
                }

            }
        }
    };

    /**
     * Handles /success/delivery/send. It deletes the row, resets the failure count and flushes the
     * next request. A null request is reported on FAILURE_URI and rethrown.
     */
    private Callback nukeFromDatabaseOnSuccess = new Callback() {
        @Override
        public void notify(String eventName, EventData data) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, data);

            if (request == null) {
                Exception ex = new NullPointerException("request!");

                LOGGER.error(ex.getMessage(), ex);

                parent.publish(FAILURE_URI, ex);

                // You are done now.
                throw ex;
            }

            // In theory, we have a raw model but no ID. We have to resolve this and create an object like:
            // {raw model} x {database Id}
            ReliableDeliveryRequest reliableDeliveryRequest;

            synchronized (ReliableDeliveryFeature.this) {
                try {
                    // Only the lookup and delete run under the lock. onSuccess is synchronized on
                    // the same monitor.
                    reliableDeliveryRequest = getAndNukeFromDatabase(request);
                } catch (Throwable t) {
                    LOGGER.error(t.getMessage(), t);
                    parent.publish(FAILURE_URI, t);
                    return;
                }
            }

            // Reached only if the delete path did not throw, so a failed delete signals no success
            // and leaves the retry count alone.
            ReliableDeliveryFeature.this.onSuccess(reliableDeliveryRequest);
            EventDataUtil.succeed(parent, eventName,data, DELIVERY_TRANSMIT);

            // successUri is optional; null or empty means nothing is published.
            if (!StringUtil.isNullOrEmpty(reliableDeliveryRequest.successUri)) {
                parent.publish(reliableDeliveryRequest.successUri);
            }
        }
    };

    /**
     * Handles /failure/delivery/send with extras [request, error]. A NonRetryableRuntimeException
     * removes the row for good. Any other error, or none, marks the row not retrying and
     * schedules a retry.
     */
    private Callback updateDatabaseOnFailure = new Callback() {
        @Override
        public void notify(String eventName, EventData data) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, data, 0);
            Throwable error = EventDataUtil.getExtra(Throwable.class, data, 1);

            if (request == null) {
                Exception ex = new NullPointerException("request!");

                LOGGER.error(ex.getMessage(), ex);

                parent.publish(FAILURE_URI, ex);

                // You are done now.
                throw ex;
            }

            ReliableDeliveryRequest reliableDeliveryRequest;

            synchronized (ReliableDeliveryFeature.this) {

                if (error != null && error instanceof NonRetryableRuntimeException) {
                    try {

                        reliableDeliveryRequest = getAndNukeFromDatabase(request);

                        ReliableDeliveryFeature.this.fail(reliableDeliveryRequest);

                        // On this path only the request's failure URI is notified, not the
                        // transmit failure.
                        return;
                    } catch (Throwable t) {
                        LOGGER.error(t.getMessage(), t);

                        parent.publish(FAILURE_URI, t);

                        return;
                    }
                } else {
                    try {
                        reliableDeliveryRequest = getAndUpdateDatabase(request);
                    } catch (Throwable t) {
                        LOGGER.error(t.getMessage() + t);
                        parent.publish(FAILURE_URI, t);

                        return;
                    }

                    // schedule a retry, because we need to "try again later"
                    ReliableDeliveryFeature.this.scheduleRetry(reliableDeliveryRequest);
                }
            }

            // Reached only on the retry path.
            EventDataUtil.fail(parent, eventName,data, DELIVERY_TRANSMIT, reliableDeliveryRequest);
        }
    };

    /**
     * Inserts the request, then flushes for its strategy. If the insert fails, it publishes the
     * bare failureUri and then fail() publishes it again with the request.
     */
    private Callback doEnqueue = new Callback() {
        @Override
        public void notify(String eventName, EventData data) throws Exception {
            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, data);

            if (ReliableDeliveryRequestParameterizedPreparedQuery.insert(((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), request)) {
                LOGGER.debug("Enqueued request for delivery via strategy: " + request.strategy);

                // This will cause the reliable delivery strategy to pick this message up.
                // We are listening on /delivery/flush, here.

                ReliableDeliveryFeature.this.publish("/delivery/flush", request.getStrategy());
                EventDataUtil.succeed(parent, eventName,data, DELIVERY_ENQUEUE, request);
            } else {
                // This is bad - something went horibly wrong one inserting (or querying)
                LOGGER.error("Failed to enqueue or verify a reliable delivery request");

                // Get the failure uri from the request and broadcast it
                parent.publish(request.failureUri);

                // Notify the failure listener with the request.
                ReliableDeliveryFeature.this.fail(request);

                EventDataUtil.fail(parent, eventName,data, DELIVERY_ENQUEUE, request);
            }
        }
    };

    /**
     * Reloads the row by id and publishes it to /delivery/send/<strategy>. An id of 0 means it was
     * never saved, so it is failed without touching the table.
     */
    private Callback doTransmit = new Callback() {
        @Override
        public void notify(String eventName, EventData data) throws Exception {

            ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, data);

            if (request == null || request.id == 0) {
                // Someone called into your method without a request or without an ID.
                EventDataUtil.fail(parent, eventName,data, DELIVERY_TRANSMIT, request, new IllegalStateException("The request was not saved in DB."));
                return;
            }

            synchronized (ReliableDeliveryFeature.this) {

                // Read before the reload. If the stored row is retrying but the caller's copy is
                // not, another transmit already owns it and this one is refused.
                boolean wasRetrying = request.retrying;

                ReliableDeliveryRequest reliableDeliveryRequest = getFromDatabase(request);

                if (reliableDeliveryRequest == null) {
                    EventDataUtil.fail(parent, eventName,data, DELIVERY_TRANSMIT, request, new IllegalStateException("The request is no longer in DB."));
                    return;
                }

                // This uses the request's own isExpired, not the static expireTimeMillis check
                // used by flush.
                if (reliableDeliveryRequest.isExpired()) {
                    LOGGER.warn("Reliable delivery request expired: " + reliableDeliveryRequest.toString());
                    // remove expired request!
                    ReliableDeliveryRequestParameterizedPreparedQuery.deleteById(((AndroidConfiguration) ((Application) parent).configuration).context, reliableDeliveryRequest.id);

                    ReliableDeliveryFeature.this.fail(reliableDeliveryRequest);
                    EventDataUtil.fail(parent, eventName,data, DELIVERY_TRANSMIT, reliableDeliveryRequest, new IllegalStateException("Expired request!"));
                    return;
                }

                if (reliableDeliveryRequest.retrying) {
                    if (!wasRetrying) {
                        EventDataUtil.fail(parent, eventName,data, DELIVERY_TRANSMIT, reliableDeliveryRequest, new IllegalStateException("The request was already retrying"));
                        return;
                    }
                }

                // The row is marked retrying before sending so a later flush skips it. If the
                // update fails it is only logged, and sending goes ahead.
                reliableDeliveryRequest.retrying = true;
                reliableDeliveryRequest.setLastRetry(new Date());

                boolean updated = ReliableDeliveryRequestParameterizedPreparedQuery.update(((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), reliableDeliveryRequest);
                if (!updated) {
                    LOGGER.warn("Update of last retry failed.");
                }

                if (!StringUtil.isNullOrEmpty(reliableDeliveryRequest.getStrategy())) {

                    // Strategy "x" publishes to /delivery/send/x, where a sender for that strategy
                    // answers on the success or failure topic.
                    parent.publish("/delivery/send/" + reliableDeliveryRequest.getStrategy(), reliableDeliveryRequest);
                    EventDataUtil.succeed(parent, eventName,data, DELIVERY_TRANSMIT, reliableDeliveryRequest);

                } else {

                    LOGGER.error("Had no strategy for reliable delivery to use");
                    EventDataUtil.fail(parent, eventName,data, DELIVERY_TRANSMIT, reliableDeliveryRequest);
                }
            }
        }
    };

    @Override
    protected void onInit() {
        // The injected scheduler is wrapped in the "reliable-delivery|" scope before this feature
        // registers for completions, which arrive through notify.
        scheduler = new ScopedScheduler(scheduler, "reliable-delivery|");
        scheduler.onScheduleComplete(this);

        subscribe(DELIVERY_TRANSMIT, doTransmit);
        subscribe(DELIVERY_ENQUEUE, doEnqueue);
        subscribe("/delivery/flush", doFlush);

        // We need to listen on this topic to catch outliers; notifications sent without our involvement
        // but just to be sure; not sure if we actually need this

        subscribe("/intent/received/" + FLUSH_ACTION, doFlush);

        // Both connectivity topics trigger a flush so queued requests go out when the network
        // returns.
        subscribe("/network/connectivity/up", doFlush);

        subscribe("/failure/delivery/send", updateDatabaseOnFailure);
        subscribe("/success/delivery/send", nukeFromDatabaseOnSuccess);

        subscribe("/android/network/up", doFlush);
    }

    /**
     * Errors and zero-row deletes are only logged; the caller flushes on regardless.
     */
    private void deleteExpired(ReliableDeliveryRequest request) {
        LOGGER.info("Deleting expired retry request: " + request.id);

        try {
            int delete = ReliableDeliveryRequestParameterizedPreparedQuery.deleteById(((AndroidConfiguration) ((Application) parent).configuration).context, request.id);

            if (delete == 0) {
                LOGGER.warn("0 rows deleted; already deleted?");
            }
        } catch (Exception e) {
            LOGGER.error("Exception deleting request; already deleted?", e);
        }

    }

    /**
     * True once the row is older than expireTimeMillis. With nine hours, a row created 10 hours
     * ago is expired; one created 8 hours ago is not. A null dateCreated throws.
     */
    protected static boolean isExpired(final ReliableDeliveryRequest request) {
        return request.dateCreated.getTime() < (System.currentTimeMillis() - expireTimeMillis);
    }

    /**
     * We successfully pushed this message. Resets the retry count and flushes the next request.
     * @param request The request that was delivered.
     */
    private synchronized void onSuccess(ReliableDeliveryRequest request) {
        LOGGER.debug(String.format("Request [%s] succeeded", request));
        this.retryAttemptCount = 0;

        // Pull up the next batch (so no need to differentiate here
        publish("/delivery/flush");
    }

    /**
     * At this point, we *could* schedule for retry, but we're going to pass it off to the scheduler.
     * @param request The dataModel
     */
    private synchronized void scheduleRetry(ReliableDeliveryRequest request) {
        // schedule a retry, because we need to "try again later"

        int retryNumber = ++this.retryAttemptCount;

        // The retry number is the shared failure count, so one request's failures lengthen the
        // next request's delay until any success resets it.
        Date nextRetry = FutureDateUtil.inFuture(retryStrategy.retryIntervalInSeconds(retryNumber), TimeUnit.MILLISECONDS);

        LOGGER.error(String.format("Request [%s] has failed. Scheduling retry at [%s]", request, nextRetry));

        // Keyed by strategy name; when it fires, notify republishes the key as a flush for that
        // strategy.
        scheduler.schedule(request.getStrategy(), nextRetry);
    }

    /**
     * Publishes the request to its own failure URI; does nothing when none is set.
     */
    private void fail(ReliableDeliveryRequest request) {
        // Failure URI will case either the listening, high-level queue actor to do something
        // smart such as failure due to non-retryable status code (HTTP-level)--or---failure to schedule
        if (StringUtil.isNullOrEmpty(request.getFailureUri())) {
            // Nobody is listening for the failure.
            return;
        }

        publish(request.getFailureUri(), request);
    }

    /**
     * Ids 0 and -1 both count as unsaved and are rejected. A missing row throws, for example on a
     * second success for the same request. A delete that removes no rows is only logged.
     */
    private synchronized ReliableDeliveryRequest getAndNukeFromDatabase(ReliableDeliveryRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }

        if (request.id == -1
                || request.id == 0
        ) {
            // This has likely come from outside this feature; we can't resolve it without an ID
            LOGGER.error("You didn't pass in an ID but we require one in extras[0]. We will assume this is an untracked.");
            throw new NullPointerException("request");
        }

        ReliableDeliveryRequest reliableDeliveryRequest = ReliableDeliveryRequestParameterizedPreparedQuery.getById(((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), request.id);

        if (reliableDeliveryRequest == null) {
            // No reliable delivery request exists.
            // did we try to send twice? This is a state that should never be hit. Rogue deliveries?
            LOGGER.error("No existing reliable delivery request exists. Did we try to send twice? " + request.id);
            throw new IllegalStateException("Null reliable delivery request!");
        }

        // Remove this message from our database.
        int rowsAffected = ReliableDeliveryRequestParameterizedPreparedQuery.deleteById(((AndroidConfiguration) ((Application) parent).configuration).context, reliableDeliveryRequest.id);

        if (rowsAffected == 0) {
            // No rows were updated. We will get ourselves into a bad state with this item!
            LOGGER.warn("No reliable delivery request was deleted. We may have left a hanger.");
        }

        LOGGER.debug("Deleted reliable delivery request with id: " + request.id);

        return reliableDeliveryRequest;
    }

    /**
     * Throws if the row is gone or the update changes nothing, so the caller skips scheduling a
     * retry.
     */
    private synchronized ReliableDeliveryRequest getAndUpdateDatabase(ReliableDeliveryRequest request) {
        long id = request.id;

        ReliableDeliveryRequest reliableDeliveryRequest = getFromDatabase(request);

        if (reliableDeliveryRequest == null) {
            IllegalStateException ex = new IllegalStateException("No existing reliable delivery request exists. Did we try to send twice? " + id);

            throw ex;
        }

        // No longer in flight: the scheduled retry's flush picks it up again. A row left retrying
        // would only be picked up 90 seconds after its last try, whatever the back-off says.
        reliableDeliveryRequest.retrying = false;

        boolean success = ReliableDeliveryRequestParameterizedPreparedQuery.update(((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), reliableDeliveryRequest);

        if (!success) {
            // no rows were changed; we're in a bad place now. We'll never update it!
            // We are now in a hangar.
            throw new IllegalStateException("No reliable delivery request was updated. We may get into a bad state where a retry will never happen!");
        }

        return reliableDeliveryRequest;
    }

    /**
     * Unlike getAndNukeFromDatabase, id -1 is only logged and still queried. The result is
     * whatever getById returns for the id.
     */
    private synchronized ReliableDeliveryRequest getFromDatabase(ReliableDeliveryRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }

        if (request.id == -1) {
            // This has likely come from outside this feature; We still allow it
            LOGGER.error("You didn't pass in an ID but we require one in extras[0]. We will assume this is an untracked.");
        }

        return ReliableDeliveryRequestParameterizedPreparedQuery.getById(((AndroidConfiguration) ((Application) parent).configuration).context.getContentResolver(), request.id);
    }

    /**
     * Scheduler completions land here. A string key other than "retry" is passed along with the
     * flush; "retry" and any other key publish a flush with no data.
     */
    @Override
    public void notify(Object source, Object key) {
        // It was the scheduler calling, let's assume it's a request to send this shit.
        // if it's anything else, we don't care.
        if (key instanceof String && !StringUtil.equals((String) key, "retry")) {
            publish("/delivery/flush", key);
        } else {
            publish("/delivery/flush");
        }
    }
}
