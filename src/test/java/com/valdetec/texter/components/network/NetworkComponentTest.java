/*
 * Runs the network component's username and password login against the server that TestHost
 * starts. It checks what is stored in SessionSaver on success, on a rejected password and on an
 * expired one. The component is taken from the running application's configuration, so it uses
 * that application's settings.
 */
package com.valdetec.texter.components.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valdetec.texter.TestHost;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.webclient2.exception.NotAuthenticatedException;
import com.valdetec.webclient2.exception.PasswordExpiredException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkComponentTest {

    private TestHost host;
    private NetworkComponent network;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
        // The configuration field is cast to the Android configuration to reach its network
        // component. Any other configuration type would fail here with a ClassCastException.
        network = ((AndroidTexterConfiguration) host.application().configuration).network;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aPasswordLoginStoresTheSessionKeyAndApiBase() throws Exception {
        network.loginViaUserNamePassword("2065550100", "texter123");

        SessionSaver session = SessionSaver.getInstance(host.app);
        // Only the length of the session key is checked. It is 36 characters, the same length the
        // setup token must have in the expired-password test.
        assertEquals(36, session.getSessionKey().length());
        assertEquals("http://localhost:18080/", session.getApiBaseUrl());
        // A password login must leave the token stored through putAuth0Token empty.
        assertNull(session.getAuth0Token());
    }

    @Test
    public void aRejectedLoginFailsWithoutStoringAnything() {
        assertThrows(NotAuthenticatedException.class, () -> network.loginViaUserNamePassword("2065550100", "wrong"));
        // A failed login must not leave a session key behind.
        assertNull(SessionSaver.getInstance(host.app).getSessionKey());
    }

    @Test
    public void anExpiredPasswordPageGivesTheSetupUrl() {
        PasswordExpiredException expired = assertThrows(PasswordExpiredException.class,
                () -> network.loginViaUserNamePassword("expired", "oldpass1"));

        // In the pattern, "?" and "." are escaped, and the message text is URL-encoded with %20
        // for each space. The token must be 36 characters of hex digits and hyphens.
        assertTrue(expired.getMessage(), expired.getMessage().matches("http://localhost:18080/setup\\?token=[0-9a-f-]{36}"
                + "&username=expired&message=Login%20failed%20due%20to%20expired%20password\\.%20Please%20reset%20your%20password%20below\\."));
        assertNull(SessionSaver.getInstance(host.app).getSessionKey());
    }
}
