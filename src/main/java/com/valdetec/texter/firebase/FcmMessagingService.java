package com.valdetec.texter.firebase;

import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valdetec.texter.components.notification.NotificationComponent;
import com.valdetec.texter.framework.service.AndroidTexterBrokerService;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.NotificationUtil;
import com.valdetec.texter.util.TexterStringUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the backend's data pushes. Every push has the broker service run a session update
 * (GcmPushSignalFeature handles the RECEIVED intent). A push for a new message (data messageId,
 * fingerprint, mobileNumber, name, body) also shows the conversation's notification with a reply
 * action, unless that conversation is open; tapping it opens the conversation.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FcmMessagingService.class);

    public static final String ACTION_PUSH_RECEIVED = "com.valdetec.texter.gcm.intent.RECEIVED";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        LOGGER.debug("Push received: " + data.keySet());

        startService(new Intent(this, AndroidTexterBrokerService.class).setAction(ACTION_PUSH_RECEIVED));

        String fingerprint = data.get("fingerprint");
        // The open conversation is stored encrypted, as NotificationComponent reads it.
        String openConversation = Cryptographer.getInstance().staticDecrypt(
                getSharedPreferences("convers_data", MODE_PRIVATE).getString("CONVERSATION_FINGERPRINT", null));
        if (fingerprint == null || fingerprint.equals(openConversation)) {
            return;
        }

        String from = data.get("mobileNumber");
        String name = data.get("name");
        Intent intent = new Intent(NotificationComponent.INTENT_ANDROID_NOTIFICATION_CLICKED_PHONE);
        intent.putExtra(NotificationUtil.EXTRA_CONVERSATION_FINGERPRINT, Cryptographer.getInstance().staticEncrypt(fingerprint));
        intent.putExtra(NotificationUtil.EXTRA_MESSAGE_PUSH_RECEIVED, Cryptographer.getInstance().encryptBoolean(true));
        intent.putExtra(NotificationUtil.EXTRA_MESSAGE_ID, Cryptographer.getInstance().encryptLong(Long.parseLong(data.get("messageId"))));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tag and id are those NotificationComponent clears when the conversation opens.
        int id = NotificationComponent.STATUS_BAR_NOTIFICATION_ID;
        NotificationManagerCompat.from(this).notify(fingerprint, id,
                NotificationUtil.generateNotification(this,
                        name != null && !name.isEmpty() ? name : TexterStringUtil.beautifyPhoneNumber(from),
                        data.get("body"),
                        null,
                        id,
                        fingerprint,
                        from,
                        true,
                        null,
                        intent,
                        true));
    }
}
