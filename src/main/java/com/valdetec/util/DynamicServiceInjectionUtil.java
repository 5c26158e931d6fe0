package com.valdetec.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads class names and values from manifest meta-data, so the app's manifest chooses its service
 * class. Missing meta-data gives null; a name that is not a class throws.
 */
public class DynamicServiceInjectionUtil {

    private static final String SERVICE_CLASS = "serviceClass";

    public static Class<? extends Service> getServiceClassByMetaData(Context context) {
        return getServiceClassByMetaData(context, SERVICE_CLASS);
    }

    /**
     * The service class named by the application's meta-data key.
     */
    public static Class<? extends Service> getServiceClassByMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return toServiceClass(metaData == null ? null : metaData.getString(key));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The service class named by the receiver's own "serviceClass" meta-data.
     */
    public static Class<? extends Service> getReceiverServiceClass(Context context, Class<?> receiverClass) {
        Object name = getReceiverMetaData(context, receiverClass, SERVICE_CLASS);
        return toServiceClass(name == null ? null : name.toString());
    }

    public static Object getReceiverMetaData(Context context, Class<?> receiverClass, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getReceiverInfo(new ComponentName(context, receiverClass), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<? extends Service> toServiceClass(String className) {
        if (StringUtil.isNullOrEmpty(className)) {
            return null;
        }
        try {
            return Class.forName(className).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service class " + className, e);
        }
    }
}
