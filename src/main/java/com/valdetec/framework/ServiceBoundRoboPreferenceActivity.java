/*
 * A preference screen that is also a Broker: every publish, subscribe and unsubscribe call is
 * forwarded to a ServiceBoundActivityDelegate, and so is the service-binding lifecycle. The
 * delegate is built from the activity itself, the injected service class and the injected plugin
 * registry. It is created in onCreate, rebinds after each resume and is torn down in onDestroy.
 * The two service callbacks are empty hooks for subclasses to override.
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

import roboguice.activity.RoboPreferenceActivity;

public class ServiceBoundRoboPreferenceActivity extends RoboPreferenceActivity implements BrokerServiceConnection, Broker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceBoundRoboPreferenceActivity.class);
    /**
     * Null until onCreate runs, so every forwarding method below assumes onCreate has already
     * happened.
     */
    private ServiceBoundActivityDelegate delegate;

    @Inject
    @Named("pluginRegistry")
    @Singleton
    protected PluginRegistry pluginRegistry;

    @Inject
    @Named("serviceClass")
    @Singleton
    private Class<? extends Service> serviceClass;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate comes first because RoboGuice injects the annotated fields there; built
        // earlier, the delegate would receive null for serviceClass and pluginRegistry.
        delegate = new ServiceBoundActivityDelegate(this, serviceClass, pluginRegistry);
        delegate.onCreate();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs after every resume, not only the first, so the delegate's binder setup is repeated
        // each time the screen returns to the foreground.
        delegate.initBinder();
    }

    @Override
    protected void onDestroy() {
        // The delegate is torn down while the activity is still intact, before the superclass's
        // destroy logic runs.
        delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void publish(String uri) {
        delegate.publish(uri);
    }

    @Override
    public void publish(String uri, EventData data) {
        delegate.publish(uri, data);
    }

    @Override
    public void publish(String uri, Object... args) {
        delegate.publish(uri, args);
    }

    @Override
    public void publish(String message, Callback returnCallback) {
        delegate.publish(message, returnCallback);
    }

    @Override
    public void publish(String message, Callback returnCallback, Object... args) {
        delegate.publish(message, returnCallback, args);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        delegate.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        delegate.unsubscribe(uri, callback);
    }

    @Override
    public void onServiceConnected(Service actualService, Application applicationContext) {
        // no default impl
    }

    @Override
    public void onServiceDisconnected(Service actualService, Application applicationContext) {
        // no default impl
    }

}
