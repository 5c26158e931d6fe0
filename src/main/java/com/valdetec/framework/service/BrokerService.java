/*
 * Runs an Android service that owns a publish/subscribe Application: onCreate builds it under a
 * wake lock, adds "/core" and "/app" proxy plugins, initializes it and announces "/app/started".
 * Incoming intents are republished by action, and every Broker method forwards to the application,
 * so none may be called before onCreate has assigned it. Teardown runs through destroyableHelper,
 * which cascades to the application and to each executor made by getExecutor.
 */
package com.valdetec.framework.service;

import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Stage;
import com.valdetec.android.WakefulService;
import com.valdetec.concurrency.AlarmManagerScheduler;
import com.valdetec.concurrency.ExecutorFactory;
import com.valdetec.concurrency.WakeLockManager;
import com.valdetec.executors.DebuggingExecutor;
import com.valdetec.executors.WakeLockExecutor;
import com.valdetec.framework.Application;
import com.valdetec.framework.ProxyPlugin;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.important.Scheduler;
import com.valdetec.lifecycle.CascadingDestroyableBase;
import com.valdetec.lifecycle.Destroyable;
import com.valdetec.lifecycle.DestroyableBase;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

public abstract class BrokerService<TConfiguration extends Configuration> extends WakefulService implements Broker {

    private static final Logger LOGGER = LoggerFactory.getLogger(BrokerService.class);
    @Inject
    WakeLockManager wakeLockManager;
    @Inject
    Scheduler scheduler;
    protected Application<TConfiguration> application = null;
    /**
     * Its own onDestroy is empty; the work on destroy lies with what is linked into it.
     */
    protected CascadingDestroyableBase destroyableHelper = new CascadingDestroyableBase() {
        @Override
        protected void onDestroy() {

        }
    };

    /**
     * Returned by onBind for every intent; getApplication yields null until onCreate has assigned
     * the application.
     */
    private final ServiceBinder<BrokerService<TConfiguration>, Application<TConfiguration>> binder = new ServiceBinder<BrokerService<TConfiguration>, Application<TConfiguration>>() {

        @Override
        public BrokerService<TConfiguration> getService() {
            return BrokerService.this;
        }

        @Override
        public Application<TConfiguration> getApplication() {
            return application;
        }

    };

    @Override
    public void onCreate() {
        // Set before super.onCreate(); the injected fields are first read only after that call.
        RoboGuice.DEFAULT_STAGE = Stage.DEVELOPMENT;

        super.onCreate();

        LOGGER.debug("BrokerService.onCreate()");

        // Named per subclass, e.g. "onCreate:MyService"; the same name is released in the finally
        // block, so the lock is dropped whether creation succeeds or throws.
        String wakelockName = "onCreate:" + getClass().getSimpleName();
        wakeLockManager.acquire(wakelockName, 4000);

        try {
            application = createApplication();

            // Both proxies come from the configuration's plugin registry, one for the "/core"
            // prefix and one for "/app".
            application.addPlugin(new ProxyPlugin(application.configuration.getPluginRegistry(), "/core"));

            application.addPlugin(new ProxyPlugin(application.configuration.getPluginRegistry(), "/app"));

            LOGGER.debug("Initializing application");
            application.init(null);

            LOGGER.debug("Starting application");
            // Published only after init, with this service passed as the segment.
            application.publish("/app/started", this);

            // Linked last, so a failed startup never registers the application for teardown.
            destroyableHelper.link(application);

        } catch (Exception e) {
            LOGGER.error("Error creating application", e);

            throw new RuntimeException(e);
        } finally {
            LOGGER.debug("Finishing up");
            wakeLockManager.release(wakelockName);
        }
    }

    @Override
    public boolean doWakefulWork(final Intent intent) {
        if (intent != null) {
            // Expired alarms reach the scheduler's observers (wake-lock timeouts, delivery retries).
            if (AlarmManagerScheduler.SCHEDULE_EXPIRED.equals(intent.getAction())) {
                ((AlarmManagerScheduler) scheduler).notifyExpiration(intent.getStringExtra("requestId"));
            }
            // The channel embeds the action, e.g. action "ALARM" gives "/intent/received/ALARM"; a
            // null action gives "/intent/received/null" by string concatenation.
            publish("/intent/received/" + intent.getAction(), intent);
            return true;
        }
        return false;
    }

    /**
     * getConfiguration() supplies the subclass's configuration, then the overload builds the
     * Application with a fresh executor from getExecutor(); subclasses may override either step.
     */
    protected Application<TConfiguration> createApplication() throws Exception {
        return createApplication(getConfiguration());
    }

    protected abstract TConfiguration getConfiguration() throws Exception;

    protected Application<TConfiguration> createApplication(TConfiguration configuration) {
        return new Application<TConfiguration>(configuration, getExecutor());
    }

    protected Executor getExecutor() {
        // A factory executor named after the subclass, wrapped in a WakeLockExecutor using
        // wakeLockManager under "BrokerServiceExecutor", with DebuggingExecutor outermost.
        final ExecutorService executorService = new DebuggingExecutor(new WakeLockExecutor(wakeLockManager, ExecutorFactory.newInstance(getThreadName()), "BrokerServiceExecutor") {

            @Override
            public String toString() {
                return "[BrokerService/WakeLockExecutor]";
            }

        });

        // Each call links its own destroyable, so every executor made here gets shutdownNow when
        // the service is destroyed.
        destroyableHelper.link(new DestroyableBase() {

            @Override
            protected void onDestroy() {
                executorService.shutdownNow();
            }

        });

        return executorService;
    }

    private String getThreadName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public ServiceBinder<BrokerService<TConfiguration>, Application<TConfiguration>> getBinder() {
        return binder;
    }

    @Override
    public void publish(String channel) {
        application.publish(channel);
    }

    @Override
    public void publish(String channel, Callback callback) {
        application.publish(channel, callback);
    }

    @Override
    public void publish(String channel, Callback callback, Object... segments) {
        application.publish(channel, callback, segments);
    }

    @Override
    public void publish(String channel, EventData data) {
        application.publish(channel, data);
    }

    @Override
    public void publish(String channel, Object... segments) {
        application.publish(channel, segments);
    }

    @Override
    public void subscribe(String channel, Callback callback) {
        application.subscribe(channel, callback);
    }

    @Override
    public void unsubscribe(String channel, Callback callback) {
        application.unsubscribe(channel, callback);
    }

    @Override
    public void onDestroy() {
        // Linked resources are torn down before the platform's own service teardown.
        destroyableHelper.destroy();
        super.onDestroy();
    }

    public void link(Destroyable destroyable) {
        destroyableHelper.link(destroyable);
    }

    public void unlink(Destroyable destroyable) {
        destroyableHelper.unlink(destroyable);
    }

}
