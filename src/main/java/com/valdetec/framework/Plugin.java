package com.valdetec.framework;

import com.valdetec.lifecycle.Destroyable;

/**
 * A <b>Plugin</b> is an interface for a service that can be initialized and destroyed by a {@link Plugin}
 * parent.
 * <p/>
 * See {@link com.valdetec.lifecycle.Destroyable} for more on {@link Plugin}.
 */
public interface Plugin<T extends Plugin<?>> extends Destroyable {

    /**
     * Adds a child plugin.
     */
    public void addPlugin(Plugin<? extends Plugin<?>> plugin);

    /**
     * Initialises with the parent of type T.
     */
    public void init(T context);
}
