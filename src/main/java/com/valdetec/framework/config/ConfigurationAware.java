/*
 * Lets an object load its state from, and save it to, a T.
 */
package com.valdetec.framework.config;

public interface ConfigurationAware<T> {

    void load(T parameters);

    void save(T parameters);

}
