/*
 * Checks that queued work units run in order of their priority number, lowest first. The test
 * fills every worker with a unit that blocks on a latch, so new units must wait in the queue. It
 * then publishes four units with mixed priorities and frees one worker, so that worker takes the
 * waiting units one after another. The order in which they record themselves must rise with the
 * number.
 */
package com.valdetec.texter.components.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdetec.texter.TestHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityWorkUnitRunnerTest {

    private TestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void waitingWorkUnitsRunLowestPriorityNumberFirst() throws Exception {
        host = TestHost.start();
        // The test assumes the runner has one worker per available processor. With more workers
        // the waiting units would start at once, and with fewer the busy latch would time out.
        int workers = Runtime.getRuntime().availableProcessors();
        CountDownLatch busy = new CountDownLatch(workers);
        // Every worker is kept busy; then one is freed, so the waiting units run one after another.
        CountDownLatch releaseOne = new CountDownLatch(1);
        CountDownLatch releaseRest = new CountDownLatch(1);
        for (int i = 0; i < workers; i++) {
            // Only the first worker is freed early. The rest stay blocked until the four units are
            // done, so one thread runs all four in queue order.
            CountDownLatch release = i == 0 ? releaseOne : releaseRest;
            host.application().publish("/app/workunit/enqueue", new PrioritizableRunnable(() -> {
                busy.countDown();
                await(release);
            }, PriorityWorkUnitRunner.PRIORITY_MAX));
        }
        // This waits until every worker is running a blocking unit, so the four units below cannot
        // start before they are all queued.
        assertTrue(busy.await(5, TimeUnit.SECONDS));

        // A thread-safe list is used because the units add to it from worker threads while the
        // test thread reads it.
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(4);
        int[] priorities = {PriorityWorkUnitRunner.PRIORITY_BACKGROUND_LIST_LOADER_OPERATION, PriorityWorkUnitRunner.PRIORITY_MAX,
                PriorityWorkUnitRunner.PRIORITY_FACE_ECOSYSTEM_LOAD_HIGH, PriorityWorkUnitRunner.PRIORITY_MMS_THUMBNAIL_LOAD_HIGH};
        PrioritizableRunnable[] units = new PrioritizableRunnable[priorities.length];
        for (int i = 0; i < units.length; i++) {
            int priority = priorities[i];
            units[i] = new PrioritizableRunnable(() -> {
                order.add(priority);
                done.countDown();
            }, priority);
        }
        // The four units are published in one call in a mixed order, so an ordering by publish
        // time would give a different list.
        host.application().publish("/app/workunit/enqueue", units);
        // The pause lets all four units reach the queue before a worker frees up. Otherwise the
        // freed worker could take one unit before the others arrive and break the order.
        Thread.sleep(200);
        releaseOne.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Frees the workers still blocked, so they do not sit on the latch for its full timeout
        // after the test.
        releaseRest.countDown();
        // Each unit records its own number, so an ascending list means a lower number always ran
        // first, whatever the publish order.
        assertEquals(Arrays.asList(1, 25, 50, 10000), order);
    }

    /**
     * The wait is capped at 10 seconds, so a worker is never blocked forever if the test fails
     * early. An interrupt is restored instead of being swallowed.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
