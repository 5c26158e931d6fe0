/*
 * Roots a plugin tree and acts as its pub/sub broker by forwarding every Broker call to one held
 * Broker. The executor constructor wraps the executor in a BrokerPlugin, links it for destruction
 * and adds the configuration as a child plugin. The broker constructor takes any Broker and links
 * it only if it is Destroyable. The one-argument constructor goes through the executor path with a
 * single-thread executor and links one more destroyable that stops that executor on destroy.
 */
package com.valdetec.framework;

import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.BrokerPlugin;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.lifecycle.Destroyable;
import com.valdetec.lifecycle.DestroyableBase;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Root Container. All libraries in an Android application are bound by this class.
 */
public class Application<TConfiguration extends Configuration> extends PluginBase<NullPlugin> implements Broker {

    public TConfiguration configuration;

    private Broker broker;

    public Application(TConfiguration configuration) {
        // Chaining here makes broker a BrokerPlugin around this ExecutorService before the link
        // below runs, which the two casts in onDestroy depend on.
        this(configuration, Executors.newSingleThreadExecutor());

        link(new DestroyableBase() {
            @Override
            protected void onDestroy() {
                BrokerPlugin brokerPlugin = (BrokerPlugin) broker;
                ExecutorService executor = (ExecutorService) brokerPlugin.getExecutor();
                // shutdownNow interrupts the running task and drops queued ones, so publishes
                // still waiting on the single thread never run.
                executor.shutdownNow();
            }
        });
    }

    /**
     * Unlike the executor constructor, this path does not add the configuration as a plugin.
     */
    public Application(TConfiguration configuration, Broker broker) {
        this.configuration = configuration;
        this.broker = broker;
        // A broker that isn't Destroyable stays out of this application's destroy chain.
        if (broker instanceof Destroyable) {
            link((Destroyable) broker);
        }
    }

    public Application(TConfiguration configuration, Executor executor) {
        this.broker = new BrokerPlugin(executor);
        link((Destroyable) this.broker);
        this.configuration = configuration;
        this.addPlugin(configuration);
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
    public void subscribe(String topic, Callback callback) {
        broker.subscribe(topic, callback);
    }

    @Override
    public void unsubscribe(String topic, Callback callback) {
        broker.unsubscribe(topic, callback);
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected void onDestroy() {
    }

}
