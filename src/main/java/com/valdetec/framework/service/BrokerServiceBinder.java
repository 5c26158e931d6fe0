/*
 * Binds a client to a given service class: bind() starts the service if it is not listed as
 * running, then binds through the application context with BIND_AUTO_CREATE, and a
 * ServiceConnectionProxy turns the raw callbacks into BrokerServiceConnection calls. bind and
 * onDestroy are synchronized on this object, while bindAsync and destroyAsync run them on new
 * threads. Service state and process importance are logged to Crashlytics before binding.
 */
package com.valdetec.framework.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.Application;
import com.valdetec.lifecycle.CascadingDestroyableBase;

import java.util.List;

public class BrokerServiceBinder extends CascadingDestroyableBase implements Runnable {

    Context context;
    BrokerServiceConnection connection;
    ServiceConnectionProxy serviceProxy;
    Class<?> clazz;

    public BrokerServiceBinder(Context context, Class<?> clazz, BrokerServiceConnection connection) {
        this.context = context;
        this.connection = connection;
        this.clazz = clazz;
    }

    @Override
    public void run() {
        bind();
    }

    public synchronized void bind() {
        // A new proxy per bind; onDestroy unbinds through this same reference, so it must be set
        // before bindService.
        serviceProxy = new ServiceConnectionProxy(connection);

        LogAppInfo();
        // Each IllegalStateException costs a 250 ms sleep and one decrement, so with 13 the
        // thirteenth failure rethrows after about 3.25 s of sleeping.
        int retrys = 13;

        while (true) {
            try {
                if (!ServiceTools.isServiceRunning(context.getApplicationContext(), clazz)) {
                    Intent intent = new Intent(context, clazz);
                    // Started explicitly so the service's lifetime does not rest on this binding
                    // alone.
                    context.startService(intent);
                }
                context.getApplicationContext().bindService(new Intent(context, clazz), serviceProxy, Context.BIND_AUTO_CREATE);

                return;
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                try {
                    long timeout = 250;
                    Thread.sleep(timeout);
                } catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag and keeps retrying instead of leaving the loop.
                    Thread.currentThread().interrupt();
                }
                retrys--;
                if (retrys <= 0) {
                    // Cleared so a later onDestroy does not unbind a connection that was never
                    // bound.
                    serviceProxy = null;
                    throw e;
                }
            }
        }
    }

    public void bindAsync() {
        new Thread(this).start();
    }

    public void destroyAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BrokerServiceBinder.this.onDestroy();
            }
        }).start();
    }

    @Override
    protected synchronized void onDestroy() {
        if (serviceProxy != null) {
            // unbindService does not itself trigger onServiceDisconnected, so the client is told
            // here, with the service and application stored at connect time.
            serviceProxy.onServiceDisconnected(null);
            context.getApplicationContext().unbindService(serviceProxy);
            serviceProxy = null;
        }
    }

    private boolean isRunningInForeground() {
        Integer processImportance = getProcessImportance();
        return processImportance != null && processImportance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private Integer getProcessImportance() {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

        // Importance of the first process listed, or null when the system returns no list.
        return runningAppProcessInfos != null ? runningAppProcessInfos.get(0).importance : null;
    }

    private void LogAppInfo() {
        boolean isServiceRunning = ServiceTools.isServiceRunning(context.getApplicationContext(), clazz);
        FirebaseCrashlytics.getInstance().log("Service running: " + isServiceRunning);
        Integer importance = getProcessImportance();
        FirebaseCrashlytics.getInstance().log("App Process Importance Before Calling StartService: " + importance);
    }


    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setConnection(BrokerServiceConnection connection) {
        this.connection = connection;
    }

    public BrokerServiceConnection getConnection() {
        return connection;
    }

    public void setClazz(Class<?> clazz) {
        this.clazz = clazz;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public static class ServiceConnectionProxy implements ServiceConnection {

        BrokerServiceConnection connection;
        Application application;
        Service service;

        public ServiceConnectionProxy(BrokerServiceConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds only for a local ServiceBinder such as BrokerService.onBind returns,
            // so the service must run in this process.
            ServiceBinder binder = (ServiceBinder) iBinder;
            this.service = binder.getService();
            this.application = binder.getApplication();
            connection.onServiceConnected(service, application);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Before any connect, service and application are still null and are passed on as
            // such.
            if (connection != null) {
                connection.onServiceDisconnected(service, application);
            }
        }
    }


}
