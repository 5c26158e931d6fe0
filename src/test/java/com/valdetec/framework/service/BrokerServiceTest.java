/*
 * Starts the app to its login screen and checks that a topic published from that screen reaches
 * the account component behind the service, and that the component's failure answer comes back to
 * a subscriber on the screen.
 */
package com.valdetec.framework.service;

import static org.junit.Assert.assertEquals;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.texter.TestHost;
import com.valdetec.texter.activities.main.v2.LoginActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrokerServiceTest {

    private TestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aBoundActivityGetsTheAnswerOfTheServicesComponent() throws Exception {
        host = TestHost.start();
        host.launch();
        Broker screen = (Broker) host.waitForScreen(LoginActivity.class);
        AtomicReference<String> answer = new AtomicReference<>();
        // A subscription to /fail/account/login also receives /fail/account/login/auto, which lies
        // below it.
        screen.subscribe("/fail/account/login", (topic, data) -> answer.set(topic));

        screen.publish("/account/login/auto");

        // The answer arrives asynchronously, so the test waits for the subscriber to fire before
        // asserting.
        host.waitFor("the account component's answer", () -> answer.get() != null);
        assertEquals("/fail/account/login/auto", answer.get());
    }
}
