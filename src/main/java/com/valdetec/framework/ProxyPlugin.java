/*
 * Plugin that, on init, asks the registry for all plugins under its name and adds each non-null
 * one to its own parent, so they become its siblings rather than its children.
 */
package com.valdetec.framework;

import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.util.CollectionUtil;

import java.util.List;

/**
 * Adds every plugin the registry creates for the given name to this plugin's parent.
 */
public class ProxyPlugin extends PluginBase {

    String name;
    PluginRegistry registry;

    public ProxyPlugin(PluginRegistry registry, String name) {
        this.name = name;
        this.registry = registry;
    }


    @Override
    protected void onInit() {
        List<Plugin> plugins = registry.createAll(name);
        // A null or empty result adds nothing.
        if (CollectionUtil.isNullOrEmpty(plugins)) {
            return;
        }
        for (Plugin plugin : plugins) {
            if (plugin != null) {
                // parent must be set before onInit runs.
                parent.addPlugin(plugin);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Only the registry reference is released; name is kept.
        this.registry = null;
    }

}
