/*
 * Reports whether a service of the given class is among those ActivityManager lists as running,
 * comparing fully qualified class names exactly.
 */
package com.valdetec.framework.service;

import android.app.ActivityManager;
import android.content.Context;

class ServiceTools {

    public static boolean isServiceRunning(Context context, Class<?> clazz) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(clazz.getName())) {
                return true;
            }
        }
        return false;
    }
}
