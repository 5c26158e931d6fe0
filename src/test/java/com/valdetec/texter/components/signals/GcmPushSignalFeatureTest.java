/*
 * Checks the session update loop that starts when "/session/update" is published, against a
 * scripted server. Setup stores an admin session whose base URL points at that server. It also
 * resets the feature's static failure counter, so tests do not see each other's counts. One test
 * expects updates to be fetched until the server answers the JSON string "null". The other expects
 * a body that cannot be read as an update to be tried three times in all.
 */
package com.valdetec.texter.components.signals;

import static org.junit.Assert.assertEquals;

import com.valdetec.texter.TestHost;
import com.valdetec.texter.activities.main.v2.controllers.OperatorLocalController;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.main.ScriptedServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmPushSignalFeatureTest {

    private TestHost host;
    private ScriptedServer server;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
        server = new ScriptedServer();
        SessionSaver session = SessionSaver.getInstance(host.app);
        session.put("session-1");
        session.putApiBaseUrl(server.base());
        session.putUserId(2001);
        session.putDeviceId(3001);
        session.putType(Account.Type.ADMIN);
        session.putUUID("device-update-key");
        // Drops any cached web client, so the next one is built after the base URL above is
        // stored.
        RetrofitManager.removeWebClient();
        // A new process starts with no failed updates counted.
        Field failures = GcmPushSignalFeature.class.getDeclaredField("sessionUpdateFailureCount");
        failures.setAccessible(true);
        failures.set(null, 0);
    }

    @After
    public void tearDown() {
        server.close();
        RetrofitManager.removeWebClient();
        host.stop();
    }

    @Test
    public void updatesAreFetchedUntilTheServerAnswersNull() throws Exception {
        // The answers are scripted in order: first one session with one operator, then the JSON
        // string "null". The test expects exactly two requests, so that string must end the loop.
        server.on("session/update", 200, "{\"sessions\":[{\"operator\":[{\"operatorId\":4001,\"firstName\":\"Jamie\"}]}]}")
                .on("session/update", 200, "\"null\"");

        host.application().publish("/session/update");

        OperatorLocalController operators = new OperatorLocalController(host.app);
        host.waitFor("the operator of the update", () -> operators.get(4001) != null && server.count("session/update") == 2);
        assertEquals("Jamie", operators.get(4001).getFirstName());
        // The pause gives an extra request time to arrive, so the count checked below shows that
        // fetching stopped and did not just lag.
        Thread.sleep(500);
        assertEquals(2, server.count("session/update"));
    }

    @Test
    public void aFailedUpdateIsRetriedAtMostTwice() throws Exception {
        // A JSON array of text is an answer that cannot be read as an update, so every attempt
        // counts as a failure.
        server.on("session/update", 200, "[\"not an update\"]");

        host.application().publish("/session/update");

        host.waitFor("three updates", () -> server.count("session/update") >= 3);
        Thread.sleep(500);
        // Three requests is the first attempt plus two retries. The pause before this check makes
        // sure no fourth request follows.
        assertEquals(3, server.count("session/update"));
    }
}
