/*
 * Base pub/sub callback that can be switched off at runtime and, while on, hands each event to a
 * subclass on the thread that delivered it. The event key is ignored; only the event data reaches
 * the subclass.
 */
package com.valdetec.texter.activities.main.v2.callback;

import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractCallback implements Callback {
    /**
     * Atomic so one thread can toggle the flag while another delivers events; starts enabled.
     */
    private AtomicBoolean enabled;

    {
        enabled = new AtomicBoolean(true);
    }

    @Override
    public void notify(String key, final EventData object) throws Exception {
        if (!isEnabled()) {
            return;
        }

        runWithoutUiThread(object);
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    /**
     * Runs on the notifying thread; no hop to the UI thread is made.
     */
    protected abstract void runWithoutUiThread(EventData object);

}
