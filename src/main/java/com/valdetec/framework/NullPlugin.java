package com.valdetec.framework;

/**
 * Implementation of {@link Plugin} used as the parent type of root containers, i.e. {@link Application}
 * and {@link PluginHost}.
 */
public class NullPlugin extends PluginBase<Plugin<?>> {

    /**
     * Both hooks are empty. This type only terminates the parent type chain.
     */
    @Override
    protected void onInit() {

    }

    @Override
    protected void onDestroy() {

    }
}
