package com.valdetec.util;

import com.valdetec.framework.config.PluginRegistry;

/**
 * Implementations get their dependencies through init rather than through constructors.
 */
public interface PluginModule {

    /**
     * This is how we inject the dependencies of this module.
     *
     * @param pluginRegistry where this plugin can resolve its dependencies.
     */
    void init(PluginRegistry pluginRegistry);

}
