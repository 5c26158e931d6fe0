/*
 * Plugin base whose subclasses also load and save settings of type TSettings.
 */
package com.valdetec.framework.config;

import com.valdetec.framework.Plugin;
import com.valdetec.framework.PluginBase;

public abstract class ConfigurablePluginBase<TParent extends Plugin<?>, TSettings> extends PluginBase<TParent>
        implements ConfigurationAware<TSettings> {

}
