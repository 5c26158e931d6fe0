/*
 * Connects a ReliableDeliveryService to the app's event bus. On init it points the service at the
 * configured data store, sets a default exponential-backoff retry strategy and a database cleaning
 * rate, then subscribes to two events. A heartbeat event starts a heartbeat. An enqueue event
 * stores a named work unit with serializable parameters and then starts a heartbeat. Each
 * heartbeat runs on its own new background thread.
 */
package com.valdetec.texter.components.reliable;

import android.util.Log;

import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.reliable.ReliableDeliveryService;
import com.valdetec.reliable.retry.ExponentialBackoffRetryStrategy;
import com.valdetec.texter.components.AbstractComponent;

import java.io.Serializable;

public class ReliableDeliveryComponent extends AbstractComponent {

    private ReliableDeliveryService service = new ReliableDeliveryService();

    @Override
    protected void onInit() {
        service.setDatabase(parent.configuration.data);
        service.setDefaultRetryStrategy(new ExponentialBackoffRetryStrategy(5 * 1000, 1.1));
        service.setDatabaseCleaningRatePercentage(5.0);

        parent.subscribe("/app/reliabledelivery/heartbeat", new Callback() {
            @Override
            public void notify(String s, EventData eventData) throws Exception {
                runAsyncHeartbeat();
            }
        });

        parent.subscribe("/app/reliabledelivery/enqueue", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                String qualifiedName = EventDataUtil.getString(eventData, 0);
                // The second extra is cast before the try block, so a value that is not
                // Serializable throws out of notify instead of being logged here.
                Serializable params = (Serializable) EventDataUtil.getExtra(eventData, 1);

                try {
                    service.enqueueWork(qualifiedName, params);
                } catch (Exception e) {
                    Log.w(getClass().getSimpleName(), "An error occurred attempting to enqueue a work unit.", e);
                    // A failed enqueue returns without starting a heartbeat.
                    return;
                }

                runAsyncHeartbeat();
            }
        });
    }

    private void runAsyncHeartbeat() {
        // A new thread is started only when the service reports no running heartbeat; otherwise
        // this call does nothing.
        if (service.getRunningHeartbeatCount() < 1) {
            new Thread() {
                @Override
                public void run() {
                    service.runHeartbeat();
                }
            }.start();
        }
    }
}
