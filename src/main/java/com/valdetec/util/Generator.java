package com.valdetec.util;

/**
 * Produces a sequence of values, one per call.
 */
public interface Generator<T> {

    T next();
}
