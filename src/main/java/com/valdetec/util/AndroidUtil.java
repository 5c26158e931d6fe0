/*
 * Thin wrappers over Android system services for phone type, roaming and alarm scheduling. Each
 * scheduling method builds a service PendingIntent through getPendingIntent, with flags 0, and
 * hands it to AlarmManager. Because a PendingIntent is matched by its request code and an
 * equivalent intent, cancelSchedule only cancels an alarm when it gets the same intent and
 * requestCode that were used to schedule it.
 */
package com.valdetec.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience methods for this 'Android' library.
 */
public class AndroidUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AndroidUtil.class);

    /**
     * Reports true for any phone type other than PHONE_TYPE_NONE, for example GSM or CDMA.
     */
    public static boolean hasPhoneAccess(Context c) {
        TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static PowerManager getPowerManager(Context context) {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkRoaming(Context context) {
        return getTelephonyManager(context).isNetworkRoaming();
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static AlarmManager getAlarmManager(Context context) {
    	return (AlarmManager) context
    			.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Builds the same PendingIntent as getPendingIntent, with a service target and flags 0.
     */
    public static PendingIntent getWakeIntent(Context context, Intent intent, int requestCode) {
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Targets the intent explicitly at the given Service class. The action string becomes part of
     * the intent's identity when PendingIntents are matched.
     */
    public static Intent getIntent(Context context, Class<? extends Service> clazz, String action) {
        Intent intent = new Intent(context, clazz);
        intent.setAction(action);
        return intent;
    }

    /**
     * Uses request code 0, so a later cancelSchedule for this alarm must also pass 0.
     */
    public static void schedule(Context context, Intent intent, Date time) {
        schedule(context, intent, time, 0);
    }

    public static void schedule(Context context, Intent intent, Date time, int requestCode) {
        AlarmManager alarmManager = getAlarmManager(context);
        PendingIntent pendingIntent = getPendingIntent(context, intent, requestCode);

        // RTC_WAKEUP reads time.getTime() as wall-clock milliseconds since the epoch and wakes the
        // device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTime(), pendingIntent);
    }

    public static void cancelSchedule(Context context, Intent intent, int requestCode) {
        AlarmManager alarmManager = getAlarmManager(context);
        PendingIntent pendingIntent = getPendingIntent(context, intent, requestCode);

        alarmManager.cancel(pendingIntent);
    }

    public static void scheduleRecurring(Context context, Intent intent, long time, long interval, int requestCode) {
        // The long time is in epoch milliseconds and is wrapped in a Date so the Date overload
        // does the scheduling.
        scheduleRecurring(context, intent, new Date(time), interval, requestCode);
    }

    public static void scheduleRecurring(Context context, Intent intent, Date time, long interval, int requestCode) {
        AlarmManager alarmManager = getAlarmManager(context);
        PendingIntent pendingIntent = getPendingIntent(context, intent, requestCode);

        // interval is in milliseconds: a value of 60000 repeats the alarm about every minute after
        // the first trigger at time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTime(), interval, pendingIntent);
    }

    public static PendingIntent getPendingIntent(Context context, Intent intent, int requestCode) {
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    public static void unregisterObserver(Context context, ContentObserver contentObserver) {
        // Returns without doing anything if there is no context, no resolver or no observer, so
        // callers can unregister without checking first.
        if (context == null || context.getContentResolver() == null || contentObserver == null) {
            return;
        }

        // Any Throwable from unregistering is swallowed, so the method does not throw.
        try {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        } catch (Throwable e) {
            //ignore
        }
    }
}
