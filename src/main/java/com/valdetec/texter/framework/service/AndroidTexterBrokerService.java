/*
 * Runs the framework broker service with this app's configuration, which is created lazily once
 * per service instance, and supplies a thread pool sized from the CPU count.
 */
package com.valdetec.texter.framework.service;

import com.valdetec.framework.service.BrokerService;
import com.valdetec.texter.framework.AndroidTexterConfiguration;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AndroidTexterBrokerService extends BrokerService<AndroidTexterConfiguration> {

    private AndroidTexterConfiguration configuration = null;

    @Override
    protected AndroidTexterConfiguration getConfiguration() throws Exception{
        // The first call builds the configuration from the application context, and later calls
        // reuse it.
        if (configuration == null) {
            configuration = new AndroidTexterConfiguration(getApplicationContext());
        }

        return configuration;
    }

    @Override
    protected Executor getExecutor() {
        // With 4 cores this gives a core size of 4 and a maximum of 8. With an unbounded
        // LinkedBlockingQueue, tasks wait in the queue once the core threads are busy. Each call
        // builds a new pool.
        int minimumNumberOfThreads = Runtime.getRuntime().availableProcessors();
        return new ThreadPoolExecutor(minimumNumberOfThreads, minimumNumberOfThreads * 2, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
