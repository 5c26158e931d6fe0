/*
 * Maps scope strings to plugin factories and builds plugins for a URI. Callers register factories
 * directly, by class through reflection, or through a PluginModule. createAll then splits a URI
 * into its scopes and runs the factories found under each scope. A failing factory is logged and
 * skipped, so one broken plugin does not stop the rest.
 */
package com.valdetec.framework.config;

import com.valdetec.framework.Plugin;
import com.valdetec.framework.PluginBase;
import com.valdetec.framework.pubsub.UriUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.Factory;
import com.valdetec.util.ListDirectory;
import com.valdetec.util.PluginModule;
import com.valdetec.util.ReflectionFactory;
import com.valdetec.util.StringUtil;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginRegistry extends PluginBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginRegistry.class);

    /**
     * get returns a collection of factories per scope, and createAll runs every one of them.
     */
    public ListDirectory<String, Factory<? extends Plugin>> directory = new ListDirectory<String, Factory<? extends Plugin>>();

    public PluginRegistry() {

    }

    public <T extends Plugin> void register(String scope, Factory<T> factory) {
        // A null or empty scope is rejected with a NullPointerException before anything is stored.
        if (StringUtil.isNullOrEmpty(scope)) throw new NullPointerException("The uri cannot be null");
        else directory.add(scope, factory);
    }

    public void add(PluginModule module) {
        module.init(this);
    }

    public <T extends Plugin> void register(String scope, Class<T> clazz) {
        register(scope, new ReflectionFactory<T>(clazz));
    }

    /**
     * A URI that yields no scopes throws NullPointerException, and scopes without factories are
     * skipped. instances starts as null and is only filled by CollectionUtil.add, so the result is
     * null when no factory is found or every factory throws.
     */
    public List<Plugin> createAll(String fullUri) {
        Collection<String> uriSplit = UriUtil.parseIntoScopes(fullUri);

        if (CollectionUtil.isNullOrEmpty(uriSplit)) {
            throw new NullPointerException("The uri must have scopes");
        }

        List<Plugin> instances = null;

        for (String scope : uriSplit) {
            Collection<Factory<? extends Plugin>> factories = directory.get(scope);

            if (CollectionUtil.isNullOrEmpty(factories)) {
                continue;
            }

            for (Factory<? extends Plugin> factory: factories) {
                try {
                    instances = CollectionUtil.add(instances, factory.create());
                } catch (Exception e) {
                    LOGGER.error("Error creating plugin", e);
                }
            }
        }

        return instances;
    }

    @Override
    protected void onInit() {

    }

    @Override
    protected void onDestroy() {

    }

}
