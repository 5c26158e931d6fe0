/*
 * Makes a Material bottom sheet act as a pub/sub Broker by forwarding every publish, subscribe and
 * unsubscribe call to a ValdetecBrokerBoundFragmentDelegate. The delegate is given the host
 * activity in onAttach. Subclasses can also log analytics events through the host activity.
 */
package com.valdetec.texter.activities.main.v2.fragments.dialogs;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.texter.activities.main.v2.AbstractRoboFragmentActivity;
import com.valdetec.texter.activities.main.v2.fragments.ValdetecBrokerBoundFragmentDelegate;

public class ValdetecBottomSheetDialogFragment extends BottomSheetDialogFragment implements Broker {

    /**
     * Created with the fragment and handed the activity in onAttach; every Broker method below
     * goes through it.
     */
    private final ValdetecBrokerBoundFragmentDelegate delegate = new ValdetecBrokerBoundFragmentDelegate();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // super runs first so the fragment is attached before the delegate receives the activity.
        delegate.onAttach(activity);
    }

    @Override
    public void publish(String eventName) {
        delegate.publish(eventName);
    }

    @Override
    public void publish(String eventName, EventData eventData) {
        delegate.publish(eventName, eventData);
    }

    @Override
    public void publish(String eventName, Object... objects) {
        delegate.publish(eventName, objects);
    }

    @Override
    public void publish(String eventName, Callback callback) {
        delegate.publish(eventName, callback);
    }

    @Override
    public void publish(String eventName, Callback callback, Object... objects) {
        delegate.publish(eventName, callback, objects);
    }

    @Override
    public void subscribe(String eventName, Callback callback) {
        delegate.subscribe(eventName, callback);
    }

    @Override
    public void unsubscribe(String eventName, Callback callback) {
        delegate.unsubscribe(eventName, callback);
    }

    /**
     *  Helper method for fragments to log event to Firebase Analytics using AbstractRoboFragmentActivity instance.
     *  Eliminates boilerplate code with simpler helper functions.
     *  Simply forwards event log to AbstractRoboFragmentActivity instance.
     **/
    protected void firebaseAnalyticsLogEvent(String classTag, String event) {
        // The host must be an AbstractRoboFragmentActivity, as the cast throws ClassCastException
        // for any other host type. The null check covers only a detached fragment.
        final AbstractRoboFragmentActivity activity = (AbstractRoboFragmentActivity) getLifecycleActivity();

        if (activity == null) {
            Log.w(classTag, "Can't log event to Firebase Analytics due to activity is null!");
            return;
        }

        activity.firebaseAnalyticsLogEvent(classTag, event);
    }

    /**
     * The host activity, null while detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
