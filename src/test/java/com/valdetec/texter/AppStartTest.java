/*
 * Checks that the manifest's application class starts with debug settings and a database that can
 * be queried, and that a first start lands on a login screen with text on it. tearDown stops the
 * host where a test started one and otherwise ends the process.
 */
package com.valdetec.texter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdetec.reliabledelivery.ReliableDeliveryCustomizer;
import com.valdetec.texter.activities.main.v2.LoginActivity;
import com.valdetec.texter.framework.AndroidTexterApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valdetec.mobile.database.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private TestHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        } else {
            TestHost.endProcess();
        }
    }

    @Test
    public void applicationStartsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndroidTexterApplication);
        // Under test the build suffix is debug, and the reliable-delivery authority carries the
        // same .debug ending.
        assertEquals("debug", AndroidTexterApplication.SUFFIX);
        assertEquals("com.valdetec.reliabledelivery.TexterReliableDeliveryRequestContentProvider.debug",
                ReliableDeliveryCustomizer.getAuthority());
        // Running a real query checks that the database opened and its table can be read; an empty
        // list passes, and only a null result fails.
        assertNotNull(DatabaseManager.INSTANCE.getDbQuery().selectAllTranslationLanguages().executeAsList());
    }

    @Test
    public void firstStartShowsTheLoginScreen() throws Exception {
        host = TestHost.start();
        host.launch();
        LoginActivity login = host.waitForScreen(LoginActivity.class);
        // The screen's texts also serve as the failure message, so an empty login screen reports
        // what was found.
        assertTrue(TestHost.texts(login).toString(), TestHost.texts(login).size() > 0);
    }
}
