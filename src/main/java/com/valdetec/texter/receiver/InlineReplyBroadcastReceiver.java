package com.valdetec.texter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.framework.service.AndroidTexterBrokerService;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the BroadcastReceiver implementation to handle the inline reply notifications. Based on the notification
 * info, it will be sent on to the AndroidTexterBrokerService.
 */
public class InlineReplyBroadcastReceiver extends BroadcastReceiver  {
    private static final String TAG = InlineReplyBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        FirebaseCrashlytics.getInstance().log("Received inline reply!");
        // This is null when the intent carries no RemoteInput results, and then nothing happens.
        Bundle remoteInputBundle = RemoteInput.getResultsFromIntent(intent);

        if (remoteInputBundle != null) {
            // Get the reply message from the remoteInputBundle (bundle created by the Android System).
            String reply = remoteInputBundle.getString("key_reply");

            // A null or empty reply is dropped before analytics, the notification cancel and the
            // service start.
            if (!StringUtils.isEmpty(reply)) {
                String event = "Notification__Push_NewMessage_Send";
                FirebaseAnalytics.getInstance(context).logEvent(event, null);

                // Add the reply from remoteInputBundle to this intent's bundle and send it to the AndroidTexterBrokerService.
                Bundle bundle = intent.getExtras();
                // The fingerprint and message id come from the notification's own intent and are
                // used as its tag and id for the cancel below.
                String fingerprint = bundle.getString("key_fingerprint");
                long messageId = bundle.getLong("key_message_id");

                // Add the reply to the bundle.
                bundle.putString("key_reply", reply);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The id is cast to int, so the cancel only matches a notification posted with
                // this tag and that int id.
                notificationManager.cancel(fingerprint, (int) messageId);

                Intent next = new Intent();
                next.setClass(context, AndroidTexterBrokerService.class);
                next.setAction("com.valdetec.texter.intent.action.INLINE_REPLY");
                // The forwarded bundle is the original extras plus key_reply.
                next.putExtras(bundle);

                // startService can throw, for example when a background start is refused. The
                // failure is logged and recorded, not rethrown.
                try {
                    context.getApplicationContext().startService(next);
                } catch (Exception e) {
                    Log.e(TAG, "Inline reply failure!", e);
                    FirebaseCrashlytics.getInstance().log("Inline reply failure!");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }
}
