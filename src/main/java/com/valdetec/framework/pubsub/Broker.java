package com.valdetec.framework.pubsub;

/**
 * Topic-based publish/subscribe. Topics are paths such as "/account/login/password"; a subscriber
 * of a topic also receives every topic below it ("/fail/account" receives
 * "/fail/account/login/password"). Extras travel positionally in an {@link EventData}.
 */
public interface Broker {

    void publish(String topic);

    void publish(String topic, EventData state);

    void publish(String topic, Object... parameters);

    /**
     * The callback is notified after the subscribers have been handed the event.
     */
    void publish(String topic, Callback callback);

    void publish(String topic, Callback callback, Object... parameters);

    void subscribe(String topic, Callback callback);

    void unsubscribe(String topic, Callback callback);
}
