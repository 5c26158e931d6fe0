package com.valdetec.lifecycle;

/**
 * Something with a one-way lifecycle end: once destroyed it stays destroyed.
 */
public interface Destroyable {

    void destroy();

    boolean isDestroyed();
}
