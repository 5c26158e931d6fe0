/*
 * Runs prioritizable work units on a shared thread pool whose waiting queue is ordered by
 * priority. Other components publish /app/workunit/enqueue with either one PrioritizableRunnable
 * or an array of them as the extra. Each unit goes to the executor, which starts it at once if a
 * core thread is free and otherwise queues it behind lower-numbered priorities. The pool is built
 * in onInit and shut down in onDestroy.
 */
package com.valdetec.texter.components.scheduling;

import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.framework.AndroidTexterConfiguration;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityWorkUnitRunner extends Component<Application<AndroidTexterConfiguration>> {

    /**
     * Lower numbers run first because the comparator sorts ascending, so PRIORITY_MAX = 1 is the
     * most urgent and 10000 the least.
     */
    public static final int PRIORITY_MAX = 1;

    public static final int PRIORITY_SIGNATURE_LENGTH_LOAD_OPERATION = 10;
    public static final int PRIORITY_CLOUD_DATA_LOAD_OPERATION = 10;
    public static final int PRIORITY_FACE_ECOSYSTEM_LOAD_HIGH = 50;
    public static final int PRIORITY_MMS_THUMBNAIL_LOAD_HIGH = 25;
    public static final int PRIORITY_FACE_ECOSYSTEM_LOAD_LOW = 8000;
    public static final int PRIORITY_MMS_THUMBNAIL_LOAD_LOW = 6000;
    public static final int PRIORITY_BACKGROUND_LIST_LOADER_OPERATION = 10000;

    private ThreadPoolExecutor threadPoolExecutor;
    private static int THREAD_POOL_SIZE = 3;

    /**
     * Both sides are cast to PrioritizableRunnable, so any other Runnable queued here throws
     * ClassCastException, and equal priorities have no guaranteed order. Example: with tasks at 25
     * and 6000 waiting, the 25 task is taken first.
     */
    private final Comparator<Runnable> comparator = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            return new Integer(((PrioritizableRunnable) lhs).priority).compareTo(new Integer(((PrioritizableRunnable) rhs).priority));
        }
    };

    private final PriorityBlockingQueue<Runnable> tasks = new PriorityBlockingQueue<Runnable>(10, comparator);

    @Override
    protected void onInit() {
        parent.subscribe("/app/workunit/enqueue", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                // Extras of any other type are ignored without a log.
                if (EventDataUtil.getExtra(eventData) instanceof PrioritizableRunnable[])
                    for (PrioritizableRunnable prioritizableRunnable : (PrioritizableRunnable[])EventDataUtil.getExtra(eventData))
                        threadPoolExecutor.execute(prioritizableRunnable);
                else if (EventDataUtil.getExtra(eventData) instanceof PrioritizableRunnable)
                    threadPoolExecutor.execute((PrioritizableRunnable)EventDataUtil.getExtra(eventData));
            }
        });

        // The core size equals the processor count. The priority queue is unbounded and always
        // accepts tasks, so the executor never adds threads beyond the core size. For example, 4
        // cores give 4 workers.
        int poolSize = Runtime.getRuntime().availableProcessors();

        this.threadPoolExecutor = new ThreadPoolExecutor(
                poolSize,
                poolSize * 2,
                10000, TimeUnit.MILLISECONDS,
                tasks);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shutdown refuses new tasks but lets queued ones finish, and it returns without waiting
        // for them.
        threadPoolExecutor.shutdown();
    }
}
