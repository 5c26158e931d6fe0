/*
 * Runs paged list loading for one kind of data from local storage and from the cloud; subclasses
 * supply the queries, the storage merge, the throttle key and the limits. `onInit` subscribes to
 * topics under `baseUri`, and the handlers run work on one static five-thread pool shared by every
 * loader. Local loads publish "/data…/cache" for each non-empty page and then "/done…/cache". A
 * cloud load is skipped when its key's last-query time in `SharedPreferences` is newer than
 * `cloudQueryInterval` and the load is not forced. Otherwise it publishes "/cloud/loading", then
 * "/data", "/done" or "/fail" under the triggering topic, and stamps the key only after a complete
 * load. The "/account/loading/stop" event replaces the pool, interrupting running loads.
 */
package com.valdetec.texter.components.data.listloader;

import android.util.Log;

import com.valdetec.concurrency.SemaphoreLockHolder;
import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.components.scheduling.PrioritizableRunnable;
import com.valdetec.texter.components.scheduling.PriorityWorkUnitRunner;
import com.valdetec.texter.dto.IAccountAwareDto;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.PhoneUtil;
import com.valdetec.util.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ListLoaderComponent<Params, Value> extends Feature<AndroidTexterConfiguration> {
    private static final String TAG = ListLoaderComponent.class.getSimpleName();

    /**
     * `queryCloud` must return null on failure and a list, possibly empty, on success. The paging
     * loop uses null as its failure signal.
     */
    protected abstract List<Value> queryCloud(String auth0Token, Long activeLine, String sessionKey, Params params, int skip, int limit);
    protected abstract List<Value> queryLocal(long directObjectAccountId, Params params);
    protected abstract List<Value> queryLocalPaging(long directObjectAccountId, Params params, int skip, int limit);
    protected abstract void updateValuesLocally(List<Value> values, Params params);
    protected abstract String generatePreferencesKey(String auth0Token, Long activeLine, String sessionKey, Params params);
    protected abstract Integer getCloudQueryLimit(Params params);
    protected abstract Integer getLocalDatabaseQueryLimit(Params params);
    protected abstract boolean useLocalDatabasePaging();

    /**
     * The pool and the stop-subscription flag are static, so all loader subclasses share one pool
     * and one stop handler.
     */
    private static ThreadPoolExecutor threadPoolExecutor = null;
    private static boolean stopperSubscribed = false;

    private static void initThreadPoolExecutor() {
        // Up to 5 threads run tasks at once. Further tasks wait in an unbounded queue until a
        // thread is free, so execute does not reject them.
        threadPoolExecutor = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.HOURS, new LinkedBlockingQueue<Runnable>());
    }

    private int cloudPageSize;
    private int localDBPageSize;
    private String baseUri;
    /**
     * The minimum age, in milliseconds, that a key's last successful cloud load must reach before
     * an unforced load runs again.
     */
    private long cloudQueryInterval;

    public ListLoaderComponent(int cloudPageSize, int localDBPageSize, String baseUri, long cloudQueryInterval) {
        this.cloudPageSize = cloudPageSize;
        this.localDBPageSize = localDBPageSize;
        this.baseUri = baseUri;
        this.cloudQueryInterval = cloudQueryInterval;
    }

    @Override
    protected void onInit() {
        // The first loader to initialise creates the pool, and later loaders reuse it.
        if (threadPoolExecutor == null) {
            initThreadPoolExecutor();
        }

        if (!stopperSubscribed) {
            Log.d(TAG, "Stopper of list loaders is subscribed.");

            subscribe("/account/loading/stop", new Callback() {
                @Override
                public void notify(String s, EventData eventData) throws Exception {
                    Log.d(TAG, "Shutdowning threads of list loader...");
                    // `shutdownNow` drops queued tasks and interrupts running ones. A new pool is
                    // created at once so that events arriving later still have somewhere to run.
                    // An interrupted cloud load notices the interrupt at its next page.
                    threadPoolExecutor.shutdownNow();
                    initThreadPoolExecutor();
                }
            });
            stopperSubscribed = true;
        }

        subscribe(baseUri + "/full", new Callback() {
            @Override
            public void notify(String s, EventData eventData) throws Exception {
                // The `Params` value is taken from the event's first extra through an unchecked
                // cast. The loaders shown use `Void`, so it is expected to be null.
                final Params param = (Params) EventDataUtil.getExtra(eventData, 0);

                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The cached data is published first, then the cloud load runs on the same
                        // pool thread. Its events are prefixed onto `baseUri` + "/cloud/request"
                        // rather than this topic.
                        queryLocal(param);
                        queryCloud(baseUri + "/cloud/request", param, false);
                    }
                });
            }
        });

        subscribe(baseUri + "/full/force", new Callback() {
            @Override
            public void notify(String s, EventData eventData) throws Exception {
                final Params param = (Params) EventDataUtil.getExtra(eventData, 0);

                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        queryLocal(param);
                        // This is the same as "/full", except that the cloud step ignores the
                        // query interval.
                        queryCloud(baseUri + "/cloud/request", param, true);
                    }
                });
            }
        });

        subscribe(baseUri + "/cache", new Callback() {
            @Override
            public void notify(String s, final EventData eventData) throws Exception {
                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Params param = (Params) EventDataUtil.getExtra(eventData, 0);
                        queryLocal(param);
                    }
                });
            }
        });

        subscribe(baseUri + "/cloud/request", new Callback() {
            @Override
            public void notify(final String s, final EventData eventData) throws Exception {
                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The triggering topic `s` becomes the suffix of the "/data", "/done",
                        // "/skip" and "/fail" events this load publishes.
                        queryCloud(s, (Params) EventDataUtil.getExtra(eventData, 0), false);
                    }
                });
            }
        });

        subscribe(baseUri + "/cloud/force", new Callback() {
            @Override
            public void notify(final String s, final EventData eventData) throws Exception {
                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        queryCloud(s, (Params) EventDataUtil.getExtra(eventData, 0), true);
                    }
                });
            }
        });

        // A batch carries a list of `Params`. Only those whose key was never queried, or was
        // queried at least `cloudQueryInterval` ago, become background-priority work units handed
        // to "/app/workunit/enqueue". For example, with a one-week interval, a key stamped three
        // days ago is left out. This filtering runs on a new thread rather than on the pool.
        subscribe(baseUri + "/cloud/batchrequest", new Callback() {
            @Override
            public void notify(final String s, final EventData eventData) throws Exception {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        List<Params> paramsList = (List<Params>) EventDataUtil.getExtra(eventData, 0);
                        if (!SessionSaver.getInstance(parent.configuration.context).isActiveAccountExists()) {
                            return;
                        }
                        List<PrioritizableRunnable> runnableList = new ArrayList<>();
                        for (final Params param : paramsList) {
                            long lastQueried = getCloudQueriedLast(generatePreferencesKey(SessionSaver.getInstance(parent.configuration.context).getAuth0Token(),
                                    SessionSaver.getInstance(parent.configuration.context).getActiveLine(), SessionSaver.getInstance(parent.configuration.context).getSessionKey(), param));
                            // A key stamped exactly `cloudQueryInterval` ago is due, because the
                            // test is `>=`.
                            if (lastQueried == -1L || System.currentTimeMillis() - lastQueried >= cloudQueryInterval) {
                                Runnable productRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // When each work unit runs, it checks the interval again
                                        // and may still skip.
                                        queryCloud(s, param, false);
                                    }
                                };
                                runnableList.add(new PrioritizableRunnable(productRunnable, PriorityWorkUnitRunner.PRIORITY_BACKGROUND_LIST_LOADER_OPERATION));
                            }
                        }
                        parent.publish("/app/workunit/enqueue", runnableList.toArray(new PrioritizableRunnable[0]));
                    }
                };
                new Thread(runnable).start();

            }
        });
    }

    private void queryLocal(Params param) {
        if (!SessionSaver.getInstance(parent.configuration.context).isActiveAccountExists()) {
            return;
        }
        // The paged branch publishes each non-empty page under "/data…/cache". It then publishes
        // "/done…/cache" with an empty list. The unpaged branch instead publishes the whole result
        // under "/done…/cache", and publishes nothing when the result is null.
        if (useLocalDatabasePaging()) {
            Integer limit = getLocalDatabaseQueryLimit(param);
            String prefKey = generatePreferencesKey(SessionSaver.getInstance(parent.configuration.context).getAuth0Token(),
                    SessionSaver.getInstance(parent.configuration.context).getActiveLine(), SessionSaver.getInstance(parent.configuration.context).getSessionKey(), param);
            int skipped = 0;
            List<Value> values;
            do {
                values = queryLocalPaging(SessionSaver.getInstance(parent.configuration.context).getDeviceId(), param, skipped, localDBPageSize);
                // A null page adds 0, and the loop below also stops on null.
                skipped += values == null ? 0 : values.size();

                if (!CollectionUtil.isNullOrEmpty(values)) {
                    parent.publish("/data" + baseUri + "/cache", values, param);
                }

                Log.d(TAG, "Got " + (values == null ? 0 : values.size()) + " values (" + skipped + " so far) for " + prefKey);
            }
            // Paging continues only after a full page. With 20-row pages and 45 stored rows, the
            // queries return 20, 20 and 5, and the loop stops after the 5. With exactly 40 rows, a
            // third query returns fewer than 20 rows and ends the loop.
            while (values != null && values.size() == localDBPageSize &&
                    (limit == null || skipped < limit));
            parent.publish("/done" + baseUri + "/cache", new ArrayList<>(), param);
        } else {
            List<Value> values = queryLocal(SessionSaver.getInstance(parent.configuration.context).getDeviceId(), param);
            if (values != null) {
                parent.publish("/done" + baseUri + "/cache", values, param);
            }
        }
    }

    private void queryCloud(String s, Params param, boolean forceRequest) {
        if (!SessionSaver.getInstance(parent.configuration.context).isActiveAccountExists()) {
            return;
        }
        String prefKey = generatePreferencesKey(SessionSaver.getInstance(parent.configuration.context).getAuth0Token(),
                SessionSaver.getInstance(parent.configuration.context).getActiveLine(), SessionSaver.getInstance(parent.configuration.context).getSessionKey(), param);
        // A value of -1 means the key has never been stamped, so the interval check below cannot
        // skip it.
        long lastQueried = getCloudQueriedLast(prefKey);

        // This first check runs without the lock, so a load that would be skipped does not wait
        // for a load already running.
        if (!forceRequest && lastQueried != -1L
                && System.currentTimeMillis() - lastQueried < cloudQueryInterval) {
            parent.publish("/skip" + s, param);
            return;
        }
        String keyNameStr = prefKey;
        // The lock is the object `SemaphoreLockHolder` returns for this key, so callers that
        // receive the same object for the same key load one at a time.
        synchronized (SemaphoreLockHolder.getInstance().getSemaphoreLock(keyNameStr)) {
            // re-check after acquiring the lock, another thread may have queried meanwhile
            lastQueried = getCloudQueriedLast(prefKey);

            if (!forceRequest && lastQueried != -1L
                    && System.currentTimeMillis() - lastQueried < cloudQueryInterval) {
                parent.publish("/skip" + s, param);
                return;
            }

            if (!PhoneUtil.isNetworkConnected(parent.configuration.context)) {
                // With no network, "/fail" is published with 0 items skipped, and the key is not
                // stamped.
                parent.publish("/fail" + s, param, 0, lastQueried);
                return;
            }

            parent.publish(baseUri + "/cloud/loading", param, lastQueried);

            Integer limit = getCloudQueryLimit(param);
            List<Value> finalValueList = null;
            List<Value> values;
            int skipped = 0;
            do {
                // `Thread.interrupted()` also clears the flag. The load stops without "/done",
                // "/fail" or a new stamp, so a later request will retry it.
                if (Thread.interrupted()) {
                    Log.d(TAG, "Thread interrupted: " + baseUri);
                    return;
                }
                values = queryCloud(SessionSaver.getInstance(parent.configuration.context).getAuth0Token(),
                        SessionSaver.getInstance(parent.configuration.context).getActiveLine(),
                        SessionSaver.getInstance(parent.configuration.context).getSessionKey(), param, skipped, cloudPageSize);

                // "/fail" is published only when no page has delivered data yet. After partial
                // data, the load ends quietly. Either way the key stays unstamped, so the next
                // unforced request queries the cloud again.
                if (values == null) {
                    Log.d(TAG, "Call to " + prefKey + " failed.");
                    if (finalValueList == null || finalValueList.size() == 0) {
                        parent.publish("/fail" + s, param, skipped, lastQueried);
                    }
                    return;
                }

                skipped += values.size();
                Log.d(TAG, "Got " + values.size() + " values (" + skipped + " so far) for " + prefKey);

                if (!CollectionUtil.isNullOrEmpty(values)) {
                    if (finalValueList == null) {
                        // The first non-empty page is stored as soon as it arrives. The call after
                        // the loop then stores the full accumulated list, first page included.
                        updateValuesLocally(values, param);
                        finalValueList = new LinkedList<>();
                    }
                    finalValueList.addAll(values);
                    parent.publish("/data" + s, values, param);
                }
            }
            // The loop ends on a short page or once the limit is reached. For example, with
            // 40-item pages and 95 remote items, the calls return 40, 40 and 15. A null limit
            // means no cap.
            while (values.size() == cloudPageSize &&
                    (limit == null || skipped < limit));
            // `finalValueList` is still null when every page was empty. The subclass
            // implementations shown return early on null or empty input.
            updateValuesLocally(finalValueList, param);
            // The key is stamped only after every page has loaded, so an interrupted or failed
            // load never counts as a fresh query.
            markCloudQueried(prefKey);
            parent.publish("/done" + s, param);
        }
    }

    private long getCloudQueriedLast(String s) {
        // -1 is returned for a key with no stored timestamp, which the callers read as never
        // queried.
        return SharedPreferencesManager.getInstance(parent.configuration.context).getLong(s, -1L);
    }

    private void markCloudQueried(String s) {
        SharedPreferencesManager.getInstance(parent.configuration.context).putLong(s, System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    Collection<Value> getTempCopyWithAccountId(Collection<Value> values, Class<Value> valueClass, long accountId) {
        // For account-aware types, `accountId` is set on each element itself, and those same
        // objects are returned in a new list. Other types are returned as a plain copy of the
        // list.
        if(IAccountAwareDto.class.isAssignableFrom(valueClass)) {
            List<Value> ret = new ArrayList<>(values.size());
            for (Value value : values) {
                ((IAccountAwareDto)value).setAccountId(accountId);
                ret.add(value);
            }
            return ret;
        } else {
            return new ArrayList<>(values);
        }
    }
}
