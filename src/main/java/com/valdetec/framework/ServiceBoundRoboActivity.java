/*
 * RoboGuice activity that is a Broker and a service connection by routing all of it through a
 * ServiceBoundActivityDelegate. The service class and plugin registry arrive by named injection,
 * which RoboActivity performs inside super.onCreate, so the delegate is built after that call.
 * Binding starts on the first onPostResume, and the delegate tears down before the activity's own
 * onDestroy. The two connection callbacks are empty hooks; the delegate calls them after pointing
 * its agent at the service's Application.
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

import roboguice.activity.RoboActivity;

/**
 * Activity which binds to a {@link Service} and is also a {@link Broker}
 * via a {@link ServiceBoundActivityDelegate}.
 */
public class ServiceBoundRoboActivity extends RoboActivity implements BrokerServiceConnection, Broker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceBoundRoboActivity.class);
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
        // Must follow super.onCreate; before it the injected serviceClass and pluginRegistry are
        // still null.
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
        // initBinder ignores repeat calls, so later resumes don't bind again.
        delegate.initBinder();
    }

    @Override
    protected void onDestroy() {
        // The delegate unbinds and destroys its agent first, while the activity is not yet
        // destroyed.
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
        // Drops the call after onDestroy, when the delegate has let go of its agent; before
        // onCreate the delegate itself is still null.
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
