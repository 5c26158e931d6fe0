/*
 * Lets several users share one Scheduler by prefixing event names on the way in, and by filtering
 * and stripping them on the way out. Each monitor is wrapped in a scoped Observer that is kept in
 * a map, so removeOnScheduleComplete can hand the same wrapper back to the inner scheduler.
 */
package com.valdetec.important;

import com.valdetec.events.Observer;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Shares one Scheduler between several users: every event name is stored with the prefix, and
 * observers only hear about this scope's events, with the prefix taken off again.
 */
public class ScopedScheduler implements Scheduler {

    private final Scheduler scheduler;
    private final String prefix;
    private final Map<Observer<String>, Observer<String>> observers = new ConcurrentHashMap<Observer<String>, Observer<String>>();

    public ScopedScheduler(Scheduler scheduler, String prefix) {
        this.scheduler = scheduler;
        this.prefix = prefix;
    }

    @Override
    public void schedule(String eventName, Date date) {
        scheduler.schedule(prefix + eventName, date);
    }

    @Override
    public void scheduleRecurring(String eventName, long delay, TimeUnit unit) {
        scheduler.scheduleRecurring(prefix + eventName, delay, unit);
    }

    @Override
    public void cancel(String eventName) {
        scheduler.cancel(prefix + eventName);
    }

    @Override
    public void onScheduleComplete(final Observer<String> monitor) {
        Observer<String> scoped = new Observer<String>() {
            @Override
            public void notify(Object sender, String item) {
                // e.g. with the prefix "sync.", a completed "sync.refresh" reaches the monitor as
                // "refresh", while "other.refresh" and null items are dropped. The monitor sees
                // this ScopedScheduler as the sender.
                if (item != null && item.startsWith(prefix)) {
                    monitor.notify(ScopedScheduler.this, item.substring(prefix.length()));
                }
            }
        };
        // Keyed by the caller's monitor, so removal can find the wrapper. Removing a monitor that
        // was never added does nothing.
        observers.put(monitor, scoped);
        scheduler.onScheduleComplete(scoped);
    }

    @Override
    public void removeOnScheduleComplete(Observer<String> monitor) {
        Observer<String> scoped = observers.remove(monitor);
        if (scoped != null) {
            scheduler.removeOnScheduleComplete(scoped);
        }
    }
}
