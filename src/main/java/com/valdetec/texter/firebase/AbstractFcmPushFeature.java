package com.valdetec.texter.firebase;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.reliabledelivery.ReliableDeliveryFeature;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.texter.push.gcm.GcmRegistrationEvent;
import com.valdetec.util.KeyValueStore;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles /gcm/push/register and /gcm/push/unregister(lineId): gets the push token from Firebase
 * Messaging and hands a GcmRegistrationEvent to reliable delivery under the "gcm" key, where
 * GcmPushReliableDeliverySenderFeature sends it. The registered ids are kept in the settings.
 */
public abstract class AbstractFcmPushFeature<T extends AndroidConfiguration> extends Feature<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFcmPushFeature.class);

    private static final String DELIVERY_KEY = "gcm";

    /**
     * Runs a token listener on the thread that completes the token.
     */
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    /**
     * Keys of the registration values in the settings store.
     */
    public static class Settings {
        public static final String GCM_REGISTRATION_ID = "gcm_registration_id";
        public static final String GCM_SENDER_ID = "gcm_sender_id";
        public static final String GCM_REGISTRATION_ERROR = "gcm_registration_error";
    }

    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    @Override
    protected void onInit() {
        subscribe("/gcm/push/register", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                register(getActiveLine());
            }
        });

        // The extra is the line to unregister; without one the active line is used.
        subscribe("/gcm/push/unregister", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                Long lineId = EventDataUtil.getExtra(Long.class, eventData, 0);
                unregister(lineId != null ? lineId : getActiveLine());
            }
        });
    }

    /**
     * A token failure is recorded under GCM_REGISTRATION_ERROR and nothing is enqueued.
     */
    private void register(final long lineId) {
        final String senderId = FirebaseApp.getInstance().getOptions().getGcmSenderId();

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(DIRECT, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    LOGGER.error("Could not get the push token.", task.getException());
                    settings.put(Settings.GCM_REGISTRATION_ERROR, String.valueOf(task.getException()));
                    return;
                }

                String registrationId = task.getResult();
                settings.put(Settings.GCM_SENDER_ID, senderId);
                settings.put(Settings.GCM_REGISTRATION_ID, registrationId);
                settings.remove(Settings.GCM_REGISTRATION_ERROR);

                enqueue(new GcmRegistrationEvent(senderId, lineId, registrationId, GcmRegistrationEvent.REGISTER, null));
            }
        });
    }

    /**
     * Unregisters the ids stored at registration.
     */
    private void unregister(long lineId) {
        enqueue(new GcmRegistrationEvent(settings.get(Settings.GCM_SENDER_ID), lineId,
                settings.get(Settings.GCM_REGISTRATION_ID), GcmRegistrationEvent.UNREGISTER, null));
    }

    private void enqueue(GcmRegistrationEvent event) {
        try {
            publish(ReliableDeliveryFeature.DELIVERY_ENQUEUE, new ReliableDeliveryRequest(DELIVERY_KEY, event));
        } catch (Exception e) {
            LOGGER.error("Could not enqueue the push registration.", e);
        }
    }

    protected Context getContext() {
        return parent.configuration.context;
    }

    /**
     * The line the device is registered for.
     */
    protected abstract long getActiveLine();
}
