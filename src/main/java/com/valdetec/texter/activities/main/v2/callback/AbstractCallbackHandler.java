/*
 * Base pub/sub callback that moves each event onto an Activity's UI thread before handing it to a
 * subclass. Events are dropped while the callback is disabled. The enabled flag is read when
 * notify is called, so an event already posted still runs even if the callback is disabled before
 * it executes.
 */
package com.valdetec.texter.activities.main.v2.callback;

import android.app.Activity;

import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractCallbackHandler implements Callback {

    private final Activity activity;
    private AtomicBoolean enabled;

    {
        enabled = new AtomicBoolean(true);
    }

    protected AbstractCallbackHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void notify(String key, final EventData eventData) throws Exception {
        if (!isEnabled()) {
            return;
        }

        // Activity.runOnUiThread runs at once when already on the UI thread; otherwise it queues
        // the runnable on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(eventData);
            }
        });
    }

    protected abstract void runOnUiThread(final EventData eventData);

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public Activity getActivity() {
        return activity;
    }

}
