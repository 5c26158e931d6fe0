/*
 * Gives an activity a local BrokerAgent and a service binding; once the service connects, the
 * agent is handed the service's Application so the activity's pub/sub calls reach it. onCreate
 * must run first: it builds the agent and binder, adds a ProxyPlugin pulling registry plugins for
 * this activity when a registry exists, and inits the agent. initBinder binds once per create.
 * onDestroy tears both down and nulls them, after which every Broker method does nothing.
 * Connection callbacks go on to the activity, which must itself implement BrokerServiceConnection.
 */
package com.valdetec.framework;

import android.app.Service;
import android.content.Context;

import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.BrokerAgent;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.service.BrokerServiceBinder;
import com.valdetec.framework.service.BrokerServiceConnection;

/**
 * Logic shared between {@link ServiceBoundRoboFragmentActivity} and {@link ServiceBoundRoboActivity}.
 */
class ServiceBoundActivityDelegate implements BrokerServiceConnection, Broker {

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final PluginRegistry pluginRegistry;
    private BrokerAgent broker;
    private BrokerServiceBinder binder;
    /**
     * Keeps repeated initBinder calls from binding more than once; onDestroy clears it.
     */
    private boolean binderInitiated;

    public ServiceBoundActivityDelegate(Context context, Class<? extends Service> serviceClass,
            PluginRegistry pluginRegistry) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.pluginRegistry = pluginRegistry;
    }

    public void onCreate() {
        // Built with no broker; onServiceConnected supplies the service's Application through
        // setBroker.
        this.broker = new BrokerAgent<Broker>();
        this.binder = new BrokerServiceBinder(context, serviceClass, this);

        if (pluginRegistry != null) {
            // context is the activity, so the name is "/activity/" plus the activity's own
            // class name.
            broker.addPlugin(
                    new ProxyPlugin(pluginRegistry, "/activity/" + context.getClass().getSimpleName()));
        }

        // Passed null because this agent has no parent plugin here.
        broker.init(null);
    }

    public void initBinder() {
        if (binderInitiated) return;
        binder.bind();
        binderInitiated = true;
    }

    public void onDestroy() {
        // The isDestroyed checks keep an agent already destroyed by onServiceDisconnected from
        // being destroyed again.
        if (broker != null && !broker.isDestroyed()) broker.destroy();
        if (binder != null && !binder.isDestroyed()) binder.destroy();
        // With the fields nulled, later Broker calls drop silently, and the next onCreate builds
        // fresh ones.
        broker = null;
        binder = null;
        binderInitiated = false;
    }

    @Override
    public void publish(String topic) {
        // Every Broker method tests for null like this, so calls before onCreate or after
        // onDestroy are ignored.
        if (broker != null) broker.publish(topic);
    }

    @Override
    public void publish(String topic, EventData state) {
        if (broker != null) broker.publish(topic, state);
    }

    @Override
    public void publish(String topic, Object... parameters) {
        if (broker != null) broker.publish(topic, parameters);
    }

    @Override
    public void publish(String topic, Callback callback) {
        if (broker != null) broker.publish(topic, callback);
    }

    @Override
    public void publish(String topic, Callback callback, Object... parameters) {
        if (broker != null) broker.publish(topic, callback, parameters);
    }

    @Override
    public void subscribe(String topic, Callback callback) {
        if (broker != null) broker.subscribe(topic, callback);
    }

    @Override
    public void unsubscribe(String topic, Callback callback) {
        if (broker != null) broker.unsubscribe(topic, callback);
    }

    @Override
    public void onServiceConnected(Service service, Application application) {
        // The agent is wired before the activity is told, so a publish from the activity's
        // callback already reaches the application.
        if (broker != null) broker.setBroker(application);
        ((BrokerServiceConnection) context).onServiceConnected(service, application);
    }

    @Override
    public void onServiceDisconnected(Service service, Application application) {
        ((BrokerServiceConnection) context).onServiceDisconnected(service, application);
        // The activity is told before the agent goes away; the field stays set, and onDestroy's
        // isDestroyed check then skips it.
        if (broker != null && !broker.isDestroyed()) broker.destroy();
    }
}
