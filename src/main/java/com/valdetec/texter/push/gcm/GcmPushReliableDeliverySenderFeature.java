/*
 * Binds the GCM registration sender to the Texter configuration, taking both the Context and,
 * through SessionSaver, the session key from the parent configuration's context.
 */
package com.valdetec.texter.push.gcm;

import android.content.Context;

import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.texter.util.SessionSaver;

public class GcmPushReliableDeliverySenderFeature extends AbstractGcmPushReliableDeliverySenderFeature<AndroidTexterConfiguration> {

    @Override
    protected String getSessionKey() {
        return SessionSaver.getInstance(parent.configuration.context).getSessionKey();
    }

    @Override
    protected Context getContext() {
        return parent.configuration.context;
    }
}
