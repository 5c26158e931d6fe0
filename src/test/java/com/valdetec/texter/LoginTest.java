package com.valdetec.texter;

import static org.junit.Assert.assertEquals;

import com.valdetec.texter.util.SessionSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void passwordLoginOpensTheConversationList() {
        host.signIn();
        assertEquals("2065550100", SessionSaver.getInstance(host.app).getPhoneNumber());
    }
}
