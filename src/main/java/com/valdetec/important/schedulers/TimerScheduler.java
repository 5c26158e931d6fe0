/*
 * Keeps one TimerTask per event name on a single shared Timer thread and passes the event name to
 * the registered observers each time a task fires. Both schedule calls go through replace, which
 * cancels the name's old task before storing the new one in the map that cancel also reads.
 * One-shot tasks remove themselves from the map when they run. Recurring ones stay until
 * cancelled.
 */
package com.valdetec.important.schedulers;

import com.valdetec.events.ObservableHelper;
import com.valdetec.events.Observer;
import com.valdetec.important.Scheduler;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * In-process Scheduler on a daemon java.util.Timer. Events do not survive the process; scheduling
 * a name again replaces its earlier event.
 */
public class TimerScheduler implements Scheduler {

    private final Timer timer = new Timer(TimerScheduler.class.getSimpleName(), true);
    /**
     * Concurrent because the timer thread removes entries while callers schedule and cancel.
     */
    private final Map<String, TimerTask> tasks = new ConcurrentHashMap<String, TimerTask>();
    private final ObservableHelper<String> observableHelper = new ObservableHelper<String>();

    @Override
    public void schedule(String eventName, Date date) {
        timer.schedule(replace(eventName, false), date);
    }

    @Override
    public void scheduleRecurring(String eventName, long delay, TimeUnit unit) {
        // The delay is both the first wait and the fixed-delay period: 5 SECONDS fires after 5000
        // ms, then every 5000 ms.
        timer.schedule(replace(eventName, true), unit.toMillis(delay), unit.toMillis(delay));
    }

    @Override
    public void cancel(String eventName) {
        // Cancelling a task that is running now lets that run finish.
        TimerTask task = tasks.remove(eventName);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onScheduleComplete(Observer<String> monitor) {
        observableHelper.addObserver(monitor);
    }

    @Override
    public void removeOnScheduleComplete(Observer<String> monitor) {
        observableHelper.removeObserver(monitor);
    }

    private TimerTask replace(final String eventName, final boolean recurring) {
        // Cancelled first, so the old task cannot fire once the new one is stored.
        cancel(eventName);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!recurring) {
                    // The two-argument remove drops the entry only if it still maps to this task,
                    // so a newer task stored under the same name stays.
                    tasks.remove(eventName, this);
                }
                observableHelper.notifyObservers(TimerScheduler.this, eventName);
            }
        };
        tasks.put(eventName, task);
        return task;
    }
}
