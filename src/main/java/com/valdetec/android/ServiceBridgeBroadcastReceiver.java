package com.valdetec.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdetec.util.CollectionUtil;
import com.valdetec.util.DynamicServiceInjectionUtil;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards a received broadcast to a service named in manifest metadata. Wakeful services are
 * started through sendWakefulWork so a global wake lock is held until the service finishes.
 */
public class ServiceBridgeBroadcastReceiver extends BroadcastReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceBridgeBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LOGGER.debug("Intent received: " + intent.getAction());

            Class<? extends Service> serviceClass = getServiceClass(context);

            if (serviceClass == null) {
                LOGGER.error("You must define a serviceClass attribute! We are not able to service this broadcast receiver call!");
                return;
            }

            Collection<Intent> intents = getIntents(context, serviceClass, intent);

            if (CollectionUtil.isNullOrEmpty(intents)) {
                LOGGER.error("No intents to send. Just quitting.");
                return;
            }

            // Each returned intent is started separately; the wakeful check depends only on
            // serviceClass, so every intent takes the same branch.
            for (Intent i : intents) {
                if (WakefulService.class.isAssignableFrom(serviceClass)) {
                    /**
                     * The WakefulService lets you call sendWakefulWork on an intent
                     * (you must set the component explicitly!) and it will automatically acquire
                     * a global lock, let the service process the work, then the service will
                     * automatically release the global lock.
                     */
                    LOGGER.debug("sendWakefulWork: " + i);
                    WakefulService.sendWakefulWork(context, i);
                } else {
                    // Non-wakeful services are started without holding a lock.
                    LOGGER.debug("startService (no wakelock): " + i);
                    context.startService(i);
                }
            }
        } catch (Exception e) {
            // onReceive never throws: any failure is logged and the broadcast is dropped.
            LOGGER.error("We got an unexpected exception. Caught and swallowed to avoid ANR", e);
        }
    }

    protected Collection<Intent> getIntents(Context context, Class<? extends Service> serviceClass, Intent intent) {
        /**
         * Override this method if you want to:
         *
         * 1. Create a different set of intents
         * 2. Apply different actions
         * 3. Add additional metadata or extras
         * 4. Return an empty list, and skip further processing.
         *
         */
        intent.setClass(context, serviceClass);
        // getClass() reads the mimeType metadata of the concrete receiver subclass, not of this
        // base class.
        intent.putExtra("mimeType", getType(context, getClass()));
        // The incoming intent is changed in place and returned as the only element. setClass gives
        // it the explicit component that sendWakefulWork requires.
        return Arrays.asList(intent);
    }

    /**
     * Get the actual (mime) type associated with this class.
     */
    protected static String getType(Context context, Class<? extends BroadcastReceiver> mClass) {
        return (String) DynamicServiceInjectionUtil.getReceiverMetaData(
                context,
                mClass,
                "mimeType");
    }

    /**
     * The receiver's own serviceClass entry is tried first, then the application-wide
     * "serviceClass" metadata. Lookup exceptions are ignored, so null means neither was found.
     */
    protected Class<? extends Service> getServiceClass(Context context) {
        Class<? extends Service> serviceClass = null;

        try {
            serviceClass = DynamicServiceInjectionUtil.getReceiverServiceClass(context, getClass());
        } catch (Exception e) {
        }

        if (serviceClass == null) {
            try {
                serviceClass = DynamicServiceInjectionUtil.getServiceClassByMetaData(context, "serviceClass");
            } catch (Exception e) {
            }
        }

        return serviceClass;
    }

}
