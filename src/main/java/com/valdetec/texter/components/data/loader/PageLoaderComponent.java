package com.valdetec.texter.components.data.loader;

import android.util.Log;

import com.valdetec.concurrency.SemaphoreLockHolder;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.PhoneUtil;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @param <Params> The type of parameters passed into the background method to load pages.
 * @param <Value>  The type of object we are loading.  For example {@link com.valdetec.texter.dto.Conversation}
 */
public abstract class PageLoaderComponent<Params, Value> extends Feature<AndroidTexterConfiguration> {
    private static final String TAG = PageLoaderComponent.class.getSimpleName();
    /**
     * A keep-alive of 0 ends any thread beyond the core threads as soon as it goes idle.
     */
    private static final int KEEP_ALIVE_TIME = 0;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.HOURS;
    /**
     * Static, so that multiple loading operations can share a thread pool.
     */
    private static ThreadPoolExecutor threadPoolExecutor = null;
    /**
     * If we are subscribed to the stopper topic.
     */
    private static boolean stopperSubscribed = false;

    /**
     * We always call the cloud to retrieve this many results.
     */
    private int cloudPageSize;

    /**
     * This MUST be unique, so we know which eventspace to listen/publish on (like /conversation/page)
     */
    private String baseUri;

    /**
     * Both values are fixed for the life of the instance. baseUri must be unique per loader.
     */
    public PageLoaderComponent(int cloudPageSize, String baseUri) {
        this.cloudPageSize = cloudPageSize;
        this.baseUri = baseUri;
    }

    private static void initThreadPoolExecutor() {
        int corePoolSize = 5; // Up to five threads in the core pool.
        int maximumPoolSize = 5;
        // Up to 5 tasks run at once on their own threads. Further tasks wait in the unbounded
        // queue until a thread is free.
        threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                new LinkedBlockingQueue<Runnable>()); // Extra work waits in the queue.
    }

    @Override
    protected void onInit() {
        // The pool is static and shared by all loaders, so only the first onInit creates it.
        if (threadPoolExecutor == null) {
            initThreadPoolExecutor();
        }

        // The stopper should be subscribed only once.
        if (!stopperSubscribed) {
            Log.d(TAG, "Stopper of list loaders is subscribed.");
            // stopperSubscribed is static, so one stop handler serves every loader instance.
            subscribe("/account/loading/stop", new Callback() {
                @Override
                public void notify(String topic, EventData data) throws Exception {
                    Log.d(TAG, "Shutdowning threads of list loader...");
                    // shutdownNow interrupts running loads, which the Thread.interrupted check in
                    // queryCloud observes. The pool is replaced at once so later load events still
                    // have an executor.
                    threadPoolExecutor.shutdownNow();
                    initThreadPoolExecutor(); // Reinitialize the thread pool.
                }
            });
            stopperSubscribed = true;
        }

        // The three topics differ only in the suffix echoed back on the "/data" and "/fail"
        // events.
        subscribe(baseUri + "/load", new Callback() {
            @Override
            public void notify(String topic, EventData data) throws Exception {
                final int startIndex = EventDataUtil.getInteger(data, 0, 0); // Defaulting to beginning if we can't get the integer.

                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        queryCloud(baseUri + "/load", startIndex);
                    }
                });
            }
        });

        subscribe(baseUri + "/quiet/load", new Callback() {
            @Override
            public void notify(String topic, EventData data) throws Exception {
                final int startIndex = EventDataUtil.getInteger(data, 0, 0); // Defaulting to beginning if we can't get the integer.

                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        queryCloud(baseUri + "/quiet/load", startIndex);
                    }
                });
            }
        });

        subscribe(baseUri + "/force/load", new Callback() {
            @Override
            public void notify(String topic, EventData data) throws Exception {
                final int startIndex = EventDataUtil.getInteger(data, 0, 0); // Defaulting to beginning if we can't get the integer.

                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        queryCloud(baseUri + "/force/load", startIndex);
                    }
                });
            }
        });
    }

    /**
     * Loads a {@link List} of {@link Value} objects.
     *
     * @param eventSuffix the eventSuffix originating this call. (one of /load /quiet/load /force/load)
     * @param startIndex  how many {@link Value} to skip.
     */
    private void queryCloud(String eventSuffix, int startIndex) {
        // These session values only build the lock key. The cloud call below reads them again.
        AndroidTexterConfiguration config = parent.configuration;
        if (!SessionSaver.getInstance(config.context).isActiveAccountExists()) {
            return;
        }

        String authToken = SessionSaver.getInstance(config.context).getAuth0Token();
        Long activeAccountId = SessionSaver.getInstance(config.context).getActiveLine();
        String sessionKey = SessionSaver.getInstance(config.context).getSessionKey();

        String key = generatePreferencesKey(authToken, activeAccountId, sessionKey);
        // Loads with the same key are serialized. A second load waits for the first to finish
        // rather than being dropped.
        Object semaphore = SemaphoreLockHolder.getInstance().getSemaphoreLock(key);

        // Use this lock so that only one thread at a time makes the call for this key.
        synchronized (semaphore) {

            // When offline, this publishes "/fail" plus the suffix, for example
            // "/fail/conversation/page/load", and the cloud is not called.
            if (!PhoneUtil.isNetworkConnected(parent.configuration.context)) {
                parent.publish("/fail" + eventSuffix);
                return;
            }

            parent.publish(baseUri + "/cloud/loading");

            // Thread.interrupted also clears the flag. An interrupted load returns without
            // publishing a result.
            if (Thread.interrupted()) {
                Log.d(TAG, "Thread interrupted: " + baseUri);
                return;
            }

            // Go to the cloud for results.
            List<Value> cloudDataList
                    = queryCloud(SessionSaver.getInstance(config.context).getAuth0Token()
                    , SessionSaver.getInstance(config.context).getActiveLine()
                    , SessionSaver.getInstance(config.context).getSessionKey()
                    , startIndex
                    , cloudPageSize);

            // check if this failed
            if (cloudDataList == null) {
                // Only null counts as failure. An empty list is a success and publishes a count of
                // 0.
                Log.d(TAG, "Call to " + baseUri + " failed.");
                parent.publish("/fail" + eventSuffix);
                return;
            } else {
                Log.d(TAG, "Got " + cloudDataList.size() + " values");
            }

            // Update local storage with any changes.
            updateValuesLocally(cloudDataList);

            // Data was successfully fetched. Notify consumers.
            parent.publish("/data" + eventSuffix, cloudDataList.size());
        }
    }

    /**
     * Called while the lock is held and before the data event, so consumers see local storage
     * already updated.
     */
    protected abstract void updateValuesLocally(List<Value> data);

    /**
     * Loads a {@link List} of {@link Value} from the cloud.
     *
     * @param authToken  user authToken
     * @param activeAccountId the active account for the paginated query
     * @param sessionKey the session for the paginated query
     * @param startIndex how many {@link Value} to skip.
     * @param pageSize   how many {@link Value} to return.
     * @return a {@link List} of {@link Value} objects. null means the operation failed.
     */
    protected abstract List<Value> queryCloud(String authToken, Long activeAccountId, String sessionKey,
                                              int startIndex, int pageSize);

    /**
     * Get the key used to look up the result in preferences.  This is taken to indicate a list of {@link Value} retrieved from
     * the combination of authToken, activeAccountId and sessionKey.
     *
     * @return a preferences key to look up timestamps.
     */
    protected abstract String generatePreferencesKey(String authToken, Long activeAccountId, String sessionKey);
}
