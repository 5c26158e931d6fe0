package com.valdetec.framework.pubsub;

/**
 * Receives a published event: the topic it was published on and its extras.
 */
public interface Callback {

    void notify(String topic, EventData data) throws Exception;
}
