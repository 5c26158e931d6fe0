/*
 * Plain fragment made into a Broker by handing each broker call to a delegate that forwards to the
 * host activity. The delegate learns the activity in onAttach, so the host must implement Broker
 * and calls should come only after attachment.
 */
package com.valdetec.framework;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

public class BrokerBoundFragment extends Fragment implements Broker {

    /**
     * Holds the activity-as-broker reference once onAttach has run; each forwarding method reads
     * it.
     */
    private final BrokerBoundFragmentDelegate delegate = new BrokerBoundFragmentDelegate();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that isn't a Broker throws ClassCastException here, aborting the attach.
        delegate.onAttach(activity);
    }

    @Override
    public void publish(String topic) {
        delegate.publish(topic);
    }

    @Override
    public void publish(String topic, EventData state) {
        delegate.publish(topic, state);
    }

    @Override
    public void publish(String topic, Object... parameters) {
        delegate.publish(topic, parameters);
    }

    @Override
    public void publish(String topic, Callback callback) {
        delegate.publish(topic, callback);
    }

    @Override
    public void publish(String topic, Callback callback, Object... parameters) {
        delegate.publish(topic, callback, parameters);
    }

    @Override
    public void subscribe(String uri, Callback callback) {
        delegate.subscribe(uri, callback);
    }

    @Override
    public void unsubscribe(String uri, Callback callback) {
        delegate.unsubscribe(uri, callback);
    }

    /**
     * The host activity, null while detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
