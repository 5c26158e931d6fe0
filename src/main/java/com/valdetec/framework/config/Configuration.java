/*
 * Root configuration plugin that owns one PluginRegistry, registered as a child plugin on
 * construction, and on init runs bind and then the overridable setup hook. Subclasses call
 * addModule to let a PluginModule register factories into that registry.
 */
package com.valdetec.framework.config;

import com.valdetec.framework.Application;
import com.valdetec.framework.PluginBase;
import com.valdetec.util.PluginModule;

import java.util.HashMap;
import java.util.Map;

public class Configuration extends PluginBase<Application<? extends Configuration>> {

    public Map<String, Object> params = new HashMap<String, Object>();
    protected final PluginRegistry pluginRegistry;

    public Configuration() {
        this(null);
    }

    public Configuration(PluginRegistry pluginRegistry) {
        // A null argument yields a fresh registry, so pluginRegistry is never null after
        // construction.
        if (pluginRegistry == null) {
            pluginRegistry = new PluginRegistry();
        }
        this.pluginRegistry = pluginRegistry;

        addPlugin(pluginRegistry);
    }

    @Override
    protected void onInit() {
        bind();
        setup();
    }

    @Override
    protected void onDestroy() {

    }

    private void bind() {

    }

    /**
     * Creates the module through its public no-argument constructor and lets it register into this
     * configuration's registry; a null class is ignored and reflection failures are rethrown
     * unchecked.
     */
    protected void addModule(Class<? extends PluginModule> module) {
        if (module == null) {
            return;
        }

        try {
            PluginModule moduleInstance = module.newInstance();
            moduleInstance.init(getPluginRegistry());
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }

    public void setup() {

    }

}
