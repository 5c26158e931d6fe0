/*
 * Configuration backed by a GuicePluginRegistry whose setup takes the RoboGuice injector for the
 * stored Context and injects fields into itself and its registry.
 */
package com.valdetec.framework.config;

import android.content.Context;

import com.google.inject.Injector;
import com.valdetec.framework.guice.GuicePluginRegistry;

import roboguice.RoboGuice;

public class RoboConfiguration extends AndroidConfiguration {

    public RoboConfiguration(Context context) {
        super(new GuicePluginRegistry());
        setContext(context);
    }

    @Override
    public void setup() {
        Injector injector = RoboGuice.getInjector(getContext());

        injector.injectMembers(this);
        // Injecting the registry fills GuicePluginRegistry's Context field, which its onInit
        // requires to be non-null.
        injector.injectMembers(getPluginRegistry());

        super.setup();
    }

}
