/*
 * Holds subscriptions as topic and callback pairs in a copy-on-write list, so subscribe and
 * unsubscribe need no lock, and each publish iterates a snapshot that changes during delivery do
 * not affect. Each publish overload wraps its extras in an EventData and calls deliver. deliver
 * posts one task per matching subscription, then one task for the optional return callback. All
 * receivers of one publish share the same EventData instance.
 */
package com.valdetec.framework.pubsub;

import com.valdetec.lifecycle.DestroyableBase;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-process Broker. Each publish hands every matching subscriber its own task on the
 * executor, in subscription order; see {@link Broker} for how topics match. A failing callback is
 * logged and does not affect the others. Destroying it drops all subscriptions.
 */
public class BrokerPlugin extends DestroyableBase implements Broker {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrokerPlugin.class);

    private final Executor executor;
    private final List<Map.Entry<String, Callback>> subscriptions = new CopyOnWriteArrayList<Map.Entry<String, Callback>>();

    public BrokerPlugin(Executor executor) {
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    @Override
    public void publish(String topic) {
        deliver(topic, new EventData(new Object[0]), null);
    }

    @Override
    public void publish(String topic, EventData state) {
        deliver(topic, state, null);
    }

    @Override
    public void publish(String topic, Object... parameters) {
        deliver(topic, new EventData(parameters), null);
    }

    @Override
    public void publish(String topic, Callback callback) {
        deliver(topic, new EventData(new Object[0]), callback);
    }

    @Override
    public void publish(String topic, Callback callback, Object... parameters) {
        deliver(topic, new EventData(parameters), callback);
    }

    @Override
    public void subscribe(String topic, Callback callback) {
        // Duplicates are allowed. The same pair subscribed twice is notified twice per publish,
        // and one unsubscribe removes one of them.
        subscriptions.add(new SimpleImmutableEntry<String, Callback>(topic, callback));
    }

    @Override
    public void unsubscribe(String topic, Callback callback) {
        subscriptions.remove(new SimpleImmutableEntry<String, Callback>(topic, callback));
    }

    @Override
    protected void onDestroy() {
        subscriptions.clear();
    }

    private void deliver(String topic, EventData data, Callback returnCallback) {
        LOGGER.debug("Publishing " + topic);
        for (Map.Entry<String, Callback> subscription : subscriptions) {
            // e.g. a subscription on "/fail/account" matches "/fail/account/login" but not
            // "/fail/accounts".
            if (UriUtil.matches(subscription.getKey(), topic)) {
                notify(subscription.getValue(), topic, data);
            }
        }
        // The return callback is queued after the subscribers' tasks. Whether it also runs after
        // them depends on the executor.
        if (returnCallback != null) {
            notify(returnCallback, topic, data);
        }
    }

    private void notify(final Callback callback, final String topic, final EventData data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Exceptions are logged here instead of reaching the executor. Errors are not
                // caught.
                try {
                    callback.notify(topic, data);
                } catch (Exception e) {
                    LOGGER.error("Callback failed on " + topic, e);
                }
            }

            @Override
            public String toString() {
                // Gives the task the topic as its name, so executors that log tasks, such as
                // DebuggingExecutor, show which event ran.
                return topic;
            }
        });
    }
}
