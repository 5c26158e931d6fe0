/*
 * Holds a host activity as a Broker and forwards each broker call to it unchanged. onAttach is the
 * only setter and must run before any other method.
 */
package com.valdetec.framework;

import android.app.Activity;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

/**
 * Logic shared between {@link BrokerBoundFragment} and {@link BrokerBoundDialogFragment}.
 */
class BrokerBoundFragmentDelegate implements Broker {

    /**
     * Null until onAttach; each forwarding method dereferences it without a check.
     */
    private Broker broker;

    public void onAttach(Activity activity) {
        // Checked on every attach, so attaching to another Broker activity replaces the previous
        // one, and a non-Broker activity throws ClassCastException with the activity's class name
        // in the message.
        if (!(activity instanceof Broker)) {
            throw new ClassCastException(activity.getClass().getCanonicalName() +
                    "Activity must implement " + Broker.class.getCanonicalName() + " interface");
        } else {
            broker = (Broker) activity;
        }
    }

    @Override
    public void publish(String topic) {
        broker.publish(topic);
    }

    @Override
    public void publish(String topic, EventData state) {
        broker.publish(topic, state);
    }

    @Override
    public void publish(String topic, Object... parameters) {
        broker.publish(topic, parameters);
    }

    @Override
    public void publish(String topic, Callback callback) {
        broker.publish(topic, callback);
    }

    @Override
    public void publish(String topic, Callback callback, Object... parameters) {
        broker.publish(topic, callback, parameters);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        broker.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        broker.unsubscribe(uri, callback);
    }
}
