/*
 * Checks that the stored account outlives the process. The test writes a full session, ends the
 * process through TestHost and clears the SessionSaver singleton. It then expects a new instance
 * to find the same account, session key and active line. cleanAll must then remove the account and
 * its type.
 */
package com.valdetec.texter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valdetec.texter.TestHost;
import com.valdetec.texter.dto.Account;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionSaverTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestHost.endProcess();
    }

    @Test
    public void aSignedInAccountOutlivesTheProcessUntilItIsCleaned() throws Exception {
        SessionSaver saver = SessionSaver.getInstance(app);
        // A fresh test starts with no account. Without this, the check after the restart could
        // pass on values left from an earlier run.
        assertFalse(saver.isActiveAccountExists());
        saver.put("session-1");
        saver.putApiBaseUrl("http://localhost:18080/");
        saver.putUserId(2001);
        saver.putDeviceId(3001);
        saver.putType(Account.Type.OPERATOR);
        saver.putActiveLine(2001L);

        restartProcess();

        SessionSaver after = SessionSaver.getInstance(app);
        assertTrue(after.isActiveAccountExists());
        assertTrue(after.isUserDataValid());
        assertEquals("session-1", after.getSessionKey());
        assertEquals(2001L, (long) after.getActiveLine());
        // cleanAll must remove the active account and the stored type together, as the two checks
        // below require.
        after.cleanAll();
        assertFalse(after.isActiveAccountExists());
        assertNull(after.getType());
    }

    /** A new process starts without the stored instance; SessionSaver reads the preferences afresh. */
    private static void restartProcess() throws ReflectiveOperationException {
        TestHost.endProcess();
        Field instance = SessionSaver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
