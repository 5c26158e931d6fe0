/*
 * Stands between a plugin and a shared Broker; as a PluginBase, it is destroyed along with the
 * plugin tree. Every subscription is recorded locally before it is passed on, so setBroker can
 * move the subscriptions to a new broker and onDestroy can withdraw exactly these. Publishes are
 * wrapped as Runnables, and send runs them at once or queues them until a broker is set. The lists
 * are touched only under the agent's monitor.
 */
package com.valdetec.framework.pubsub;

import com.valdetec.framework.Plugin;
import com.valdetec.framework.PluginBase;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A plugin's own handle on a Broker. It remembers its subscriptions and removes them from the
 * broker when destroyed. Until a broker is set, subscriptions and publishes are kept and handed
 * on by setBroker, subscriptions first.
 */
public class BrokerAgent<T extends Broker> extends PluginBase<Plugin<?>> implements Broker {

    private T broker;
    private final List<Map.Entry<String, Callback>> subscriptions = new ArrayList<Map.Entry<String, Callback>>();
    private final List<Runnable> pendingPublishes = new ArrayList<Runnable>();

    public BrokerAgent() {
    }

    public BrokerAgent(T broker) {
        this.broker = broker;
    }

    /**
     * The old broker loses the subscriptions first. They are then added to the new broker in their
     * original order, and only after that are the queued publishes replayed, so the replayed
     * events find those subscribers in place.
     */
    public synchronized void setBroker(T broker) {
        if (this.broker != null) {
            for (Map.Entry<String, Callback> subscription : subscriptions) {
                this.broker.unsubscribe(subscription.getKey(), subscription.getValue());
            }
        }
        this.broker = broker;
        for (Map.Entry<String, Callback> subscription : subscriptions) {
            broker.subscribe(subscription.getKey(), subscription.getValue());
        }
        for (Runnable publish : pendingPublishes) {
            publish.run();
        }
        pendingPublishes.clear();
    }

    @Override
    public void publish(final String topic) {
        // The lambda reads the broker field when it runs, not when it is created, so a queued
        // publish goes to whichever broker setBroker installs.
        send(() -> broker.publish(topic));
    }

    @Override
    public void publish(final String topic, final EventData state) {
        send(() -> broker.publish(topic, state));
    }

    @Override
    public void publish(final String topic, final Object... parameters) {
        send(() -> broker.publish(topic, parameters));
    }

    @Override
    public void publish(final String topic, final Callback callback) {
        send(() -> broker.publish(topic, callback));
    }

    @Override
    public void publish(final String topic, final Callback callback, final Object... parameters) {
        send(() -> broker.publish(topic, callback, parameters));
    }

    @Override
    public synchronized void subscribe(String topic, Callback callback) {
        // Recorded even without a broker so that setBroker can replay it. The same pair subscribed
        // twice is recorded twice.
        subscriptions.add(new SimpleImmutableEntry<String, Callback>(topic, callback));
        if (broker != null) {
            broker.subscribe(topic, callback);
        }
    }

    @Override
    public synchronized void unsubscribe(String topic, Callback callback) {
        // SimpleImmutableEntry compares by key and value, so a new entry with the same topic and
        // callback finds the stored one. Only the first match is removed.
        subscriptions.remove(new SimpleImmutableEntry<String, Callback>(topic, callback));
        if (broker != null) {
            broker.unsubscribe(topic, callback);
        }
    }

    private synchronized void send(Runnable publish) {
        if (broker == null) {
            pendingPublishes.add(publish);
        } else {
            publish.run();
        }
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected synchronized void onDestroy() {
        // Pending publishes are dropped, not sent, once the agent is destroyed.
        if (broker != null) {
            for (Map.Entry<String, Callback> subscription : subscriptions) {
                broker.unsubscribe(subscription.getKey(), subscription.getValue());
            }
        }
        subscriptions.clear();
        pendingPublishes.clear();
    }
}
