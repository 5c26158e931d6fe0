/*
 * Forwards any broadcast with a non-empty action to AndroidTexterBrokerService by retargeting the
 * same intent, so its action and extras reach the service unchanged.
 */
package com.valdetec.texter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.framework.service.AndroidTexterBrokerService;
import com.valdetec.util.StringUtil;

public class ServiceBridgeBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ServiceBridgeBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || StringUtil.isNullOrEmpty(intent.getAction())) {
            FirebaseCrashlytics.getInstance().log(TAG + "==X invalid intent received");
            return;
        }
        // Forward the intent to the service.
        intent.setClass(context, AndroidTexterBrokerService.class);

        // From Android O on, a service started this way must call startForeground soon after it
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }
}
