package com.valdetec.framework;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.BrokerAgent;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.UriAgent;

/**
 * A <b>Component</b> is something that manages its own logical scope but is not necessarily the top-level
 * coordinator of all functionality. Components are bound or parented by an {@link Application} or another
 * {@link Component}.
 */
public abstract class Component<T extends Plugin<?> & Broker> extends PluginBase<T> {

    /**
     * Null until init. Any publish or subscribe before init throws NullPointerException.
     */
    protected BrokerAgent agent = null;

    @Override
    public void init(T context) {
        // The agent is created, linked so it is destroyed with this component, and initialised
        // before super.init. This means the agent exists once base initialisation runs.
        link(agent = new BrokerAgent(context));
        agent.init(this);
        super.init(context);
    }

    @Override
    protected void onDestroy() {}

    /**
     * The UriAgent overloads just publish or subscribe to getUri().
     */
    protected void publish(UriAgent publisher) {
        publish(publisher.getUri());
    }

    protected void publish(UriAgent publisher, Object... parameters) {
        publish(publisher.getUri(), parameters);
    }

    protected void publish(String uri) {
        agent.publish(uri);
    }

    protected void publish(String uri, Object... parameters) {
        agent.publish(uri, parameters);
    }

    protected void publish(String uri, EventData state) {
        agent.publish(uri, state);
    }

    protected void subscribe(String uri, Callback callback) {
        agent.subscribe(uri, callback);
    }

    protected void subscribe(UriAgent subscriber, Callback callback) {
        subscribe(subscriber.getUri(), callback);
    }
}
