package com.valdetec.framework.pubsub;

/**
 * A fixed topic that a plugin subscribes to and publishes on.
 */
public class UriAgent {

    private final String uri;

    public UriAgent(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
