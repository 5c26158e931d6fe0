package com.valdetec.framework;

import com.valdetec.lifecycle.CascadingDestroyableBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the plugin tree. init stores the parent, runs onInit, then initialises the children in
 * the order they were added; children added while that runs are initialised at the end of the
 * same pass, and children added after init are initialised at once. Children are linked, so they
 * are destroyed with this plugin.
 */
public abstract class PluginBase<T extends Plugin<?>> extends CascadingDestroyableBase implements Plugin<T> {

    protected T parent;

    /**
     * When true, the list of children waiting for init is dropped after init; they stay linked
     * for destruction.
     */
    protected boolean clearPluginsOnInitForEfficiency = true;

    private List<Plugin> plugins = new ArrayList<Plugin>();
    private boolean initialized;

    @Override
    public void addPlugin(Plugin<? extends Plugin<?>> plugin) {
        link(plugin);
        if (initialized) {
            ((Plugin) plugin).init(this);
        } else {
            plugins.add(plugin);
        }
    }

    @Override
    public void init(T context) {
        this.parent = context;
        onInit();

        for (int i = 0; i < plugins.size(); i++) {
            plugins.get(i).init(this);
        }
        initialized = true;

        if (clearPluginsOnInitForEfficiency) {
            plugins.clear();
        }
    }

    protected abstract void onInit();
}
