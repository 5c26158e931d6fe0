/*
 * Root plugin that keeps an arbitrary context object and a configuration, and after its own init
 * pushes that configuration into every linked destroyable that is ConfigurationAware. save and
 * load walk the same destroyables list and forward to each ConfigurationAware entry. Both do
 * nothing when the list is null or empty or the given configuration is null.
 */
package com.valdetec.framework;

import com.valdetec.framework.config.ConfigurationAware;
import com.valdetec.lifecycle.Destroyable;
import com.valdetec.util.CollectionUtil;

/**
 * A {@link PluginHost} wraps another object and allows {@link Plugin}s to bind to that object.
 * On init, the configuration is loaded into every linked {@link ConfigurationAware} plugin.
 */
public class PluginHost<T, TConfig> extends PluginBase<NullPlugin> implements ConfigurationAware<TConfig> {

    public T context = null;
    public TConfig config;

    public PluginHost(T context, TConfig config) {
        // Set in the constructor, before init can read it.
        clearPluginsOnInitForEfficiency = false;

        this.context = context;
        this.config = config;
    }

    @Override
    public void init(NullPlugin plugin) {
        super.init(plugin);
        // Runs after super.init, so it reaches whatever destroyables are linked once init has
        // finished.
        load(config);
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected void onDestroy() {
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void save(TConfig configuration) {

        // Either guard returns quietly, so saving on an empty host or with null passes nothing on.
        if (CollectionUtil.isNullOrEmpty(destroyables)) {
            return;
        }

        if (configuration == null) {
            return;
        }

        for (Destroyable destroyable : destroyables) {
            // The raw cast hands this TConfig to each ConfigurationAware whatever type argument it
            // declares; the unchecked warning is suppressed for that.
            if (destroyable instanceof ConfigurationAware) {
                ((ConfigurationAware) destroyable).save(configuration);
            }
        }

    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void load(TConfig configuration) {
        if (CollectionUtil.isNullOrEmpty(destroyables)) {
            return;
        }

        if (configuration == null) {
            return;
        }

        for (Destroyable destroyable : destroyables) {
            if (destroyable instanceof ConfigurationAware) {
                ((ConfigurationAware) destroyable).load(configuration);
            }
        }
    }
}
