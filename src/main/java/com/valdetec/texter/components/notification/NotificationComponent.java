/*
 * Clears and posts status-bar notifications in response to pub/sub events. onInit subscribes to
 * four topics: clearing unread notifications, logout, clearing one conversation's notification by
 * fingerprint, and a send failure that posts a "Message not sent" notification. The failure
 * notification is skipped when its conversation is the one recorded as current in shared
 * preferences. Its tap intent carries the encrypted fingerprint and an encrypted flag that marks
 * the unsent message.
 */
package com.valdetec.texter.components.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.components.AbstractComponent;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.NotificationUtil;
import com.valdetec.texter.util.TexterStringUtil;

public class NotificationComponent extends AbstractComponent {

    /**
     * Android identifies a notification by tag and id together, so this id is paired with a
     * conversation fingerprint as the tag.
     */
    public static final int STATUS_BAR_NOTIFICATION_ID = 931754;
    /**
     * The first string in this topic's event data is the conversation fingerprint.
     */
    public static final String EVENT_CLEAR_NOTIFICATION = "/system/notification/conversation/clear";
    public static final String INTENT_ANDROID_NOTIFICATION_CLICKED_PHONE = "com.valdetec.texter.phone.NOTIFICATION_CLICKED";
    public static final String EXTRA_CONVERSATION_FINGERPRINT = "EXTRA_CONVERSATION_FINGERPRINT";
    public static final String EXTRA_MESSAGE_NOT_SENT = "EXTRA_MESSAGE_NOT_SENT";

    @Override
    protected void onInit() {
        // Both the unread-clear topic and logout cancel every notification this app has posted.
        parent.subscribe("/system/notification/unread/clear", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                clearNotifications();
            }
        });
        parent.subscribe("/account/logout", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                clearNotifications();
            }
        });
        parent.subscribe(EVENT_CLEAR_NOTIFICATION, new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) {
                // Index 0 holds the fingerprint, which is used as the notification tag.
                String conversationFingerprint = EventDataUtil.getString(eventData, 0);
                clearNotification(conversationFingerprint, STATUS_BAR_NOTIFICATION_ID);
            }
        });
        parent.subscribe("/fail/notification", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                displayNotification(eventData);
            }
        });
    }

    private void clearNotifications() {
        getNotificationManager().cancelAll();
    }

    /**
     * Only a notification whose tag and id both match is cancelled.
     */
    private void clearNotification(String conversationFingerprint, int notificationId) {
        getNotificationManager().cancel(conversationFingerprint, notificationId);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The event data holds the fingerprint, first name, last name and primary phone number at
     * indexes 0 to 3.
     */
    private void displayNotification(EventData eventData) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("convers_data", Context.MODE_PRIVATE);
        // The stored fingerprint is encrypted, so it is decrypted before the comparison below; on
        // a match no notification is posted.
        String currentConvers = Cryptographer.getInstance().staticDecrypt(sharedPreferences.getString("CONVERSATION_FINGERPRINT", null));
        String conversationFingerprint = EventDataUtil.getString(eventData, 0);
        String firstName = EventDataUtil.getString(eventData, 1);
        String lastName = EventDataUtil.getString(eventData, 2);
        String primaryPhoneNumber = EventDataUtil.getString(eventData, 3);
        if (conversationFingerprint != null && conversationFingerprint.equals(currentConvers)) {
            return;
        }
        // The title is the first name, with the last name added only when a first name exists;
        // otherwise it is the formatted phone number. For example, "Ann" with no last name gives
        // "Ann", while no first name with "Lee" falls back to the phone number.
        String notificationTitle = "";
        if (firstName != null && !firstName.isEmpty()) {
            notificationTitle = firstName;
            if (lastName != null && !lastName.isEmpty()) {
                notificationTitle += " " + lastName;
            }
        }
        if (notificationTitle.isEmpty()) {
            notificationTitle = TexterStringUtil.beautifyPhoneNumber(primaryPhoneNumber);
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        Intent intent = new Intent(INTENT_ANDROID_NOTIFICATION_CLICKED_PHONE);
        // Both extras are encrypted, so the receiver must decrypt them.
        intent.putExtra(EXTRA_CONVERSATION_FINGERPRINT, Cryptographer.getInstance().staticEncrypt(conversationFingerprint));
        intent.putExtra(EXTRA_MESSAGE_NOT_SENT, Cryptographer.getInstance().encryptBoolean(true));
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the target activity and
        // closes the activities above it, rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        long when = 111;
        // The fingerprint is the tag and when is the id, so a later failure in the same
        // conversation replaces this notification instead of adding another.
        notificationManagerCompat.notify(conversationFingerprint, (int) when,
                NotificationUtil.generateNotification(getContext(),
                        notificationTitle,
                        "Message not sent",
                        null,
                        when,
                        conversationFingerprint,
                        primaryPhoneNumber,
                        true,
                        null,
                        intent,
                        false));

        // Logs one analytics event for each failure notification actually shown.
        FirebaseAnalytics.getInstance(getContext()).logEvent("Notification__MessageNotSent_View", null);
    }
}
