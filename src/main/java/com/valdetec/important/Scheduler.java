/*
 * Schedules named events once at a date or repeatedly by delay, cancels them by name, and notifies
 * observers when schedules complete.
 */
package com.valdetec.important;

import com.valdetec.events.Observer;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public interface Scheduler {

    void schedule(String eventName, Date date);

    void scheduleRecurring(String eventName, long delay, TimeUnit unit);

    void cancel(String eventName);

    void onScheduleComplete(Observer<String> monitor);

    void removeOnScheduleComplete(Observer<String> monitor);
}
