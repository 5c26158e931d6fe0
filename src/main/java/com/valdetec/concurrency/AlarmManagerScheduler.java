/*
 * Schedules one-shot and recurring alarms through Android helpers. Each alarm carries an Intent
 * from one shared factory, with the requestId as an extra and requestId.hashCode() as its request
 * code. schedule, scheduleRecurring and cancel all derive the intent and code the same way, so
 * cancel addresses the alarm set for the same id. Observers registered through onScheduleComplete
 * hear of an expiry only when notifyExpiration is called with its key.
 */
package com.valdetec.concurrency;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.valdetec.android.util.IntentFactory;
import com.valdetec.events.ObservableHelper;
import com.valdetec.events.Observer;
import com.valdetec.important.Scheduler;
import com.valdetec.util.AndroidUtil;
import com.valdetec.util.Factory;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmManagerScheduler implements Scheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmManagerScheduler.class);

    /**
     * Action string handed to the intent factory, so every intent built here carries it.
     */
    public static final String SCHEDULE_EXPIRED = "com.valdetec.SCHEDULE_EXPIRED";

    private ObservableHelper<String> observableHelper = new ObservableHelper<>();
    private Context context;

    private final Factory<Intent> intentFactory;

    public AlarmManagerScheduler(Context context, Class<? extends Service> onScheduleCompleteServiceClass) {

        LOGGER.trace("Creating AlarmManagerScheduler");
        this.context = context;

        // Built once from the context, the service class and SCHEDULE_EXPIRED, and reused by every
        // schedule and cancel call.
        this.intentFactory = new IntentFactory(context, onScheduleCompleteServiceClass, SCHEDULE_EXPIRED);
    }

    @Override
    public void scheduleRecurring(String requestId, long delay, TimeUnit timeUnit) {

        // Distinct ids can share a hash code, and such ids then get the same request code here.
        int requestHash = requestId.hashCode();

        Intent intent;
        // If the intent cannot be built, the error is logged and nothing is scheduled; the caller
        // gets no signal.
        try {
            intent = this.intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating! " + e);
            return;
        }
        intent.putExtra("requestId", requestId);

        // The first alarm fires one interval from now and then repeats at that interval; for
        // example, delay 5 with SECONDS gives trigger now + 5000 ms and interval 5000 ms.
        long trigger = System.currentTimeMillis() + timeUnit.toMillis(delay);
        long interval = timeUnit.toMillis(delay);

        AndroidUtil.scheduleRecurring(this.context, intent, trigger, interval, requestHash);
    }

    @Override
    public void schedule(String requestId, Date date) {

        int requestHash = requestId.hashCode();

        Intent intent;
        try {
            intent = this.intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating! " + e);
            return;
        }
        intent.putExtra("requestId", requestId);

        LOGGER.trace(String.format("Scheduling alarm in " + AlarmManagerScheduler.class.getSimpleName() + ": requestId: %s, requestHash: %s, exitDate: %s", requestId, requestHash, date));

        AndroidUtil.schedule(this.context, intent, date, requestHash);

    }

    @Override
    public void cancel(String requestId) {

        // cancel builds its intent and request code exactly as the scheduling methods do for the
        // same requestId.
        int requestHash = requestId.hashCode();

        Intent intent;
        try {
            intent = this.intentFactory.create();
        } catch (Exception e) {
            LOGGER.error("Exception creating! " + e);
            return;
        }
        intent.putExtra("requestId", requestId);

        LOGGER.trace(String.format("Cancelling scheduled alarm in " + AlarmManagerScheduler.class.getSimpleName() + ": requestId: %s, requestHash: %s", requestId, requestHash));

        AndroidUtil.cancelSchedule(this.context, intent, requestHash);

    }

    public void notifyExpiration(String key) {

        LOGGER.trace("notifyExpiration; requestId: " + key);

        // Each registered observer receives this scheduler as the sender and the key as the item.
        this.observableHelper.notifyObservers(this, key);

    }

    @Override
    public void onScheduleComplete(Observer<String> observer) {

        LOGGER.trace("onScheduleComplete");

        this.observableHelper.addObserver(observer);

    }

    @Override
    public void removeOnScheduleComplete(Observer<String> observer) {

        LOGGER.trace("removeOnScheduleComplete");

        this.observableHelper.removeObserver(observer);

    }

    @Override
    public String toString() {
        return String.format("[" + AlarmManagerScheduler.class.getSimpleName() + ": %s", this.hashCode());
    }
}
