/*
 * Fragment-capable activity that is a Broker and a service connection, with both roles carried out
 * by a ServiceBoundActivityDelegate. The delegate is built after super.onCreate from the named
 * injected service class and plugin registry as they stand then. It binds on the first
 * onPostResume and is torn down before super.onDestroy. Both connection callbacks are empty hooks
 * that the delegate calls once its agent is wired to, or about to drop, the service's Application.
 */
package com.valdetec.framework;

import android.app.Service;
import android.os.Bundle;

import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.service.BrokerServiceConnection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity which binds to a {@link Service} and is also a {@link Broker}
 * via a {@link ServiceBoundActivityDelegate}.
 */
public class ServiceBoundRoboFragmentActivity extends RoboFragmentActivity implements BrokerServiceConnection, Broker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceBoundRoboFragmentActivity.class);
    @Inject
    @Named("serviceClass")
    @Singleton
    private Class<? extends Service> serviceClass;
    @Inject
    @Named("pluginRegistry")
    @Singleton
    protected PluginRegistry pluginRegistry;
    private ServiceBoundActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the injected fields only after super.onCreate has returned; a null registry just
        // means no registry plugins are added.
        this.delegate = new ServiceBoundActivityDelegate(this, serviceClass, pluginRegistry);
        this.delegate.onCreate();
    }

    /**
     * The service instance isn't ready until BrokerServiceConnection::onServiceConnected is called.
     * This should be acceptable for most general use cases. If you need the service to be connected
     * instantly, override onResume to call BrokerServiceConnection::onServiceConnected directly.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Bound from onPostResume, so the service isn't available during onCreate or onResume;
        // repeat calls are ignored.
        delegate.initBinder();
    }

    @Override
    protected void onDestroy() {
        // Delegate cleanup comes before super.onDestroy so the binding and agent are released
        // while the activity is still alive.
        delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(Service service, Application broker) {
        // no-op
    }

    @Override
    public void onServiceDisconnected(Service service, Application broker) {
        // no-op
    }

    @Override
    public void publish(String uri) {
        // Becomes a no-op once onDestroy has cleared the delegate's agent.
        delegate.publish(uri);
    }

    @Override
    public void publish(String uri, EventData state) {
        delegate.publish(uri, state);
    }

    @Override
    public void publish(String uri, Object... parameters) {
        delegate.publish(uri, parameters);
    }

    @Override
    public void publish(String uri, Callback callback) {
        delegate.publish(uri, callback);
    }

    @Override
    public void publish(String uri, Callback callback, Object... parameters) {
        delegate.publish(uri, callback, parameters);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        delegate.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        delegate.unsubscribe(uri, callback);
    }
}
