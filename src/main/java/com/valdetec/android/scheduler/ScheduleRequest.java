package com.valdetec.android.scheduler;

import java.io.Serializable;

/**
 * Immutable description of one scheduled delivery; every field is final and set only by the
 * four-argument constructor. The payload may be null, and the shorter constructors pass null for
 * it. A null uri or a negative interval is stored as given.
 */
public class ScheduleRequest<T extends Serializable> {

    private final long interval;
    private final String uri;
    private final T payload;
    private final boolean recurring;
    
    /**
     * The universal constructor, duration in milliseconds.
     *
     * @param uri     - required, to be sent to our receiver and used to "fire"
     *                the delivery when the scheduledAlarm goes off
     * @param interval - delay in milliseconds
     * @param recurring - whether or not it should be pending reoccuring after the first time it fires
     * @param payload - the payload that will be sent along in the intent
     */
    public ScheduleRequest(String uri, long interval, T payload, boolean recurring) {
        this.interval = interval;
        this.uri = uri;
        this.payload = payload;
        this.recurring = recurring;
    }

    /**
     * In case you want to pass some extraData into our pending notifier
     *
     * @param uri           the uri to associated with the pending intent when it goes off
     * @param detailedDelay how long you want the pending thing to fire in?
     * @param extraData     some random data to pass into the intent when our intent is sent to your definition
     */
    public ScheduleRequest(String uri, long detailedDelay, T extraData) {
        // Non-recurring by default; only the constructors taking a recurring flag can set it.
        this(uri, detailedDelay, extraData, false);
    }

    /**
     * In case you dont want to pass extra data and dont want it to be recurring. just fire and forget.
     * @param uri the uri to deliver to
     * @param detailedDelay how long in ms you want it
     */
    public ScheduleRequest(String uri, long detailedDelay){
        this(uri, detailedDelay, null, false);
    }

    /**
     * In case you want to make it recurring. You also don't care about extra data
     */
    public ScheduleRequest(String uri, long detailedDelay, boolean recurring){
        this(uri, detailedDelay, null, recurring);
    }

    /**
     * In case you want it to just fire at the default interval and you don't want to be reoccuring
     */
    public ScheduleRequest(String uri){
        // Default interval is 15 * 1000 = 15000 ms, i.e. 15 seconds, with no payload and no
        // recurrence.
        this(uri, 15 * 1000, null, false);
    }

    public long getInterval() {
        return interval;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public String getUri() {
        return uri;
    }

    public T getPayload() {
        return payload;
    }
}
