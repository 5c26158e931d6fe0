package com.valdetec.texter.firebase;

import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.texter.util.SessionSaver;

/**
 * Push registration for the texter app; the line comes from SessionSaver.
 */
public class FcmPushFeature extends AbstractFcmPushFeature<AndroidTexterConfiguration> {

    @Override
    protected long getActiveLine() {
        return SessionSaver.getInstance(getContext()).getActiveLine();
    }
}
