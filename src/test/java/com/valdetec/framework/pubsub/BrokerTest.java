/*
 * Checks topic routing in BrokerPlugin and message buffering in BrokerAgent. The broker is built
 * with Runnable::run, so callbacks run on the publishing thread and got is complete as soon as
 * publish returns; no waiting is needed.
 */
package com.valdetec.framework.pubsub;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.valdetec.texter.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrokerTest {

    private final BrokerPlugin broker = new BrokerPlugin(Runnable::run);
    private final List<String> got = new ArrayList<>();

    @After
    public void tearDown() {
        TestHost.endProcess();
    }

    /**
     * Each delivery appends a line of the form "who topic extra", so both the order and the
     * content of deliveries can be compared as one list.
     */
    private Callback record(String who) {
        return (topic, data) -> got.add(who + " " + topic + " " + EventDataUtil.getExtra(data));
    }

    @Test
    public void aSubscriberGetsItsTopicAndTheTopicsBelowIt() {
        broker.subscribe("/fail/account", record("prefix"));
        broker.subscribe("/fail/account/login/password", record("exact"));

        broker.publish("/fail/account/login/password", 1);
        // Matching goes by whole path segments: /fail/accountx is not below /fail/account, and
        // /fail lies above it, so neither of these publishes reaches any subscriber.
        broker.publish("/fail/accountx", 2);
        broker.publish("/fail", 3);

        // Order is asserted as well: the prefix subscriber's line comes before the exact
        // subscriber's.
        assertEquals(Arrays.asList("prefix /fail/account/login/password 1", "exact /fail/account/login/password 1"), got);
    }

    @Test
    public void anAgentKeepsWhatIsPublishedBeforeItHasABroker() {
        BrokerAgent<Broker> agent = new BrokerAgent<>();
        agent.subscribe("/done/contact", record("agent"));
        // This is published before the agent has a broker. The agent keeps it and hands it on once
        // setBroker runs, so it arrives ahead of the later publish.
        agent.publish("/done/contact/save", "maria");

        agent.setBroker(broker);
        broker.publish("/done/contact/block", "tom");

        assertEquals(Arrays.asList("agent /done/contact/save maria", "agent /done/contact/block tom"), got);
    }
}
