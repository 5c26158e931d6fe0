/*
 * Plugin registry that, once initialised, passes every plugin built by createAll through the
 * RoboGuice injector for its Context, so created plugins receive their injected fields. The
 * Context must be set, by injection or by direct assignment, before init, since onInit fails
 * without it.
 */
package com.valdetec.framework.guice;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.util.CollectionUtil;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.ContextSingleton;

public class GuicePluginRegistry extends PluginRegistry {

    @ContextSingleton
    @Inject
    Context context;

    Injector injector;

    @Override
    protected void onInit() {
        super.onInit();

        if (context == null) {
            throw new NullPointerException("Context is null");
        }

        injector = RoboGuice.getInjector(context);
    }

    @Override
    public List<Plugin> createAll(String fullUri) {
        List<Plugin> instances = super.createAll(fullUri);

        if (CollectionUtil.isNullOrEmpty(instances)) {
            // With nothing to inject, or with no injector because onInit has not run, the list is
            // returned untouched.
            return instances;
        } else if (injector == null) {
            return instances;
        } else {
            // for each item in it.
            for (Plugin plugin : instances) {
                if (plugin == null) {
                    continue;
                }

                // inject it!
                injector.injectMembers(plugin);
            }
        }

        return instances;
    }

}
