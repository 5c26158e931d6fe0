/*
 * Forwards every publish, subscribe and unsubscribe call unchanged to the host activity, which
 * acts as the broker. onAttach must run before any other call, since it is the only place the
 * broker is set; until then the field is null. It rejects an activity that is not a Broker by
 * throwing ClassCastException.
 */
package com.valdetec.texter.activities.main.v2.fragments;

import android.app.Activity;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

/**
 * Broker that forwards all calls to the activity
 * the fragment is attached to, which must itself be a Broker.
 */
public class ValdetecBrokerBoundFragmentDelegate implements Broker {

	private Broker broker;
	
	public void onAttach(Activity activity){
		if(!(activity instanceof Broker)){
			// The class name is followed directly by "Activity", with no space between them.
			throw new ClassCastException(activity.getClass().getCanonicalName() + "Activity must implement com.valdetec.framework.pubsub.Broker interface");
		}
		broker = (Broker)activity;
	}

	@Override
	public void publish(String eventName) {
		this.broker.publish(eventName);
	}

	@Override
	public void publish(String eventName, EventData data) {
		this.broker.publish(eventName, data);
	}

	@Override
	public void publish(String eventName, Object... parameters) {
		this.broker.publish(eventName, parameters);
	}

	@Override
	public void publish(String eventName, Callback callback) {
		this.broker.publish(eventName, callback);
	}

	@Override
	public void publish(String eventName, Callback callback, Object... parameters) {
		this.broker.publish(eventName, callback, parameters);
	}

	@Override
	public void subscribe(String eventName, Callback callback) {
		this.broker.subscribe(eventName, callback);
	}

	@Override
	public void unsubscribe(String eventName, Callback callback) {
		this.broker.unsubscribe(eventName, callback);
	}
}
