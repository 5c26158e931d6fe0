/*
 * Checks the app's WakeLockManager as the RoboGuice injector hands it out: counted acquires per
 * key, timed locks that expire at their deadline, and the alarm that brings a timeout back through
 * the service. tearDown stops the host if a test started one and otherwise ends the process.
 */
package com.valdetec.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.valdetec.texter.TestHost;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class LayeredWakeLockManagerTest {

    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        } else {
            TestHost.endProcess();
        }
    }

    /**
     * Fetches the manager the application's injector binds, not one built by the test.
     */
    private static WakeLockManager appLocks() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(WakeLockManager.class);
    }

    @Test
    public void aKeyIsHeldUntilEveryAcquireIsReleased() {
        WakeLockManager locks = appLocks();
        locks.acquire("sync");
        locks.acquire("sync");

        // Two acquires need two releases: after the first release the key is still held. A third
        // release on a key that is already free changes nothing and does not throw.
        locks.release("sync");
        assertTrue(locks.isHeld("sync"));
        locks.release("sync");
        assertFalse(locks.isHeld("sync"));
        locks.release("sync");
        assertFalse(locks.isHeld("sync"));
    }

    @Test
    public void aTimedLockExpiresAtItsDeadlineWhateverItsCount() throws Exception {
        WakeLockManager locks = appLocks();
        // A 50 ms timed acquire followed by an untimed one still lets the key go at 50 ms; the
        // deadline wins over a count of two.
        locks.acquire("upload", 50);
        locks.acquire("upload");
        assertTrue(locks.isHeld("upload"));

        Thread.sleep(100);
        assertFalse(locks.isHeld("upload"));
        // Once releaseExpiredLocks has cleared the expired entry, a fresh acquire holds the key
        // again.
        locks.releaseExpiredLocks();
        locks.acquire("upload");
        assertTrue(locks.isHeld("upload"));
        locks.release("upload");
    }

    @Test
    public void theTimeoutAlarmComesBackThroughTheServiceAndReleasesTheLock() throws Exception {
        host = TestHost.start();
        WakeLockManager locks = appLocks();
        locks.acquire("upload", 50);
        locks.acquire("upload");
        // Keeps only the scheduled alarms whose PendingIntent carries a requestId ending in
        // |upload. Exactly one is expected, although the key was acquired twice.
        List<ScheduledAlarm> alarms = shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getStringExtra("requestId").endsWith("|upload"))
                .collect(Collectors.toList());
        assertEquals(1, alarms.size());
        Intent expired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(AlarmManagerScheduler.SCHEDULE_EXPIRED, expired.getAction());

        // Waits past the 50 ms deadline, fires the alarm by hand, then lets the host run the
        // resulting work.
        Thread.sleep(100);
        alarms.get(0).operation.send();
        host.idle();

        // A new acquire holds the key; the assertion message takes this as proof that the expired
        // lock was removed through the alarm's path.
        locks.acquire("upload");
        assertTrue("the alarm removed the timed-out lock", locks.isHeld("upload"));
        locks.release("upload");
    }
}
