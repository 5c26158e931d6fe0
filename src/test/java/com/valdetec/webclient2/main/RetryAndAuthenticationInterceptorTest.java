/*
 * Checks the retry and authentication behaviour of the web client's OkHttp stack, sending raw GET
 * requests to a scripted server. Setup stores a session key and the server's base URL, rebuilds
 * the client and keeps its call factory, so requests pass through the client's interceptors
 * without going through Retrofit. Each test scripts answers per path, then checks the request
 * counts, the thrown exception or the response code, and any service started on logout.
 */
package com.valdetec.webclient2.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valdetec.texter.TestHost;
import com.valdetec.texter.exception.RequestDeliveryFailedException;
import com.valdetec.texter.exception.RequestFailedException;
import com.valdetec.texter.util.SessionSaver;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetryAndAuthenticationInterceptorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ScriptedServer server;
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        server = new ScriptedServer();
        SessionSaver.getInstance(app).put("session-1");
        SessionSaver.getInstance(app).putApiBaseUrl(server.base());
        RetrofitManager.removeWebClient();
        // The call factory is cast to OkHttpClient so the tests can build requests directly. The
        // cast fails if the web client uses any other factory.
        client = (OkHttpClient) RetrofitManager.getWebclient(app).callFactory();
    }

    @After
    public void tearDown() {
        server.close();
        RetrofitManager.removeWebClient();
        TestHost.endProcess();
    }

    /**
     * The path is joined to the base URL as given, so it must not begin with "/".
     */
    private Response get(String path) throws IOException {
        return client.newCall(new Request.Builder().url(server.base() + path).build()).execute();
    }

    @Test
    public void serverErrorsAreRetriedAfterADelayOnlyOnTheListedPaths() throws Exception {
        // Answers for one path are scripted in order: first 503, then 200.
        server.on("user/get", 503, "").on("user/get", 200, "{\"success\":true}");
        server.on("contact/get", 429, "");

        long start = System.currentTimeMillis();
        try (Response response = get("user/get")) {
            assertEquals(200, response.code());
        }
        assertEquals(2, server.count("user/get"));
        // Two requests and at least RETRY_DELAY milliseconds of elapsed time show that the 503 was
        // retried after the delay.
        assertTrue(System.currentTimeMillis() - start >= HttpRetryManager.RETRY_DELAY);

        RequestFailedException failed = assertThrows(RequestFailedException.class, () -> get("contact/get"));
        assertTrue(failed.getMessage(), failed.getMessage().contains("code:429"));
        // A 429 on this path reaches the server only once before RequestFailedException is thrown,
        // so it is not retried here.
        assertEquals(1, server.count("contact/get"));
    }

    @Test
    public void a403IsNotRetriedWhileOther4xxAreRetriedAtOnce() throws Exception {
        server.on("user/get", 403, "").on("contact/get", 404, "").on("session/update", 403, "");

        assertThrows(RequestFailedException.class, () -> get("user/get"));
        // A 403 on this path is sent once and then fails.
        assertEquals(1, server.count("user/get"));
        RequestFailedException failed = assertThrows(RequestFailedException.class, () -> get("contact/get"));
        assertTrue(failed.getMessage().contains("code:404"));
        // Four requests for a 404 means the first attempt plus three retries before the code:404
        // failure.
        assertEquals(4, server.count("contact/get"));

        // A 403 on this path comes back as a response instead of an exception. It must also start
        // the service with action "account.logout".
        try (Response response = get("session/update")) {
            assertEquals(403, response.code());
        }
        Intent logout = shadowOf(app).getNextStartedService();
        assertEquals("account.logout", logout.getAction());
    }

    @Test
    public void anUnreachableServerEndsInADeliveryFailure() throws Exception {
        server.close();
        assertThrows(RequestDeliveryFailedException.class, () -> get("user/get"));
    }

    @Test
    public void a401ForASessionKeyUserFailsCleanlyAndAStaleTokenIsResentWithTheStoredOne() throws Exception {
        server.on("user/get", 401, "");
        // With only a session key stored, a 401 fails with its code in the message.
        RequestFailedException failed = assertThrows(RequestFailedException.class, () -> get("user/get"));
        assertTrue(failed.getMessage().contains("code:401"));

        SessionSaver.getInstance(app).putAuth0Token("Bearer old");
        server.on("operator/get", 401, "").on("operator/get", 200, "{\"success\":true}");
        // The hook runs before the server answers, so the stored token changes while the first
        // request is in flight. The retry must then send the new value.
        server.beforeAnswer = () -> SessionSaver.getInstance(app).putAuth0Token("Bearer new");
        try (Response response = get("operator/get")) {
            assertEquals(200, response.code());
        }
        // Each recorded request is its path and the header value it carried. The last two show the
        // old token on the first request and the new one on the retry.
        assertEquals(List.of("operator/get Bearer old", "operator/get Bearer new"),
                server.requests.subList(server.requests.size() - 2, server.requests.size()));
    }
}
