package com.valdetec.workunit;

import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Will provide a executor that's basically a single thread of execution. Very handy if you're not
 * familiar with multithreaded stuff, there will be no double executions.
 */
public class SingleWorkUnitExecutorComponent extends Component<Application<? extends Configuration>> implements Callback {

    private static final UriAgent URI_AGENT = new UriAgent("/work/execute");

    private ExecutorService executor = null;

    @Override
    protected void onInit() {
        // Every event on /work/execute is handed to notify.
        subscribe(URI_AGENT, this);
    }

    @Override
    public void notify(final String uri, final EventData eventData) {
        // A null extra throws inside run below and is reported through fail.
        final Runnable runnable = EventDataUtil.getExtra(Runnable.class, eventData);

        // One worker thread runs queued units one at a time, in arrival order.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Completion is published only after run returns, on the same uri.
                    runnable.run();

                    // we should emit the complete one on the same uri.
                    EventDataUtil.succeed((Broker) parent, uri, eventData, URI_AGENT, runnable);
                } catch (Exception e) {
                    // we should emit the complete one on the same uri.
                    EventDataUtil.fail((Broker) parent, uri, eventData, URI_AGENT, e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (executor != null) {
            // Interrupts the running unit and drops queued ones; skipped when nothing was ever
            // submitted.
            executor.shutdownNow();
        }
    }

    private ExecutorService getExecutor() {
        // Created on first use, so a component that never receives work starts no thread.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }
}
