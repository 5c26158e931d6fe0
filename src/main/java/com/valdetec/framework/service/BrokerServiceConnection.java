package com.valdetec.framework.service;

import android.app.Service;

import com.valdetec.framework.Application;
import com.valdetec.framework.config.Configuration;

/**
 * Convenience interface that makes working with services a little less intensive
 */
public interface BrokerServiceConnection<T extends Configuration> {

    /**
     * Called once binding succeeds, with the service and the application it hosts.
     */
    void onServiceConnected(Service service, Application<T> application);

    /**
     * Gets the values from the last connect, or nulls if none happened.
     */
    void onServiceDisconnected(Service service, Application<T> application);

}
