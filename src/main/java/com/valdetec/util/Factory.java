package com.valdetec.util;

/**
 * Creates a new T on each call.
 */
public interface Factory<T> {

    T create() throws Exception;
}
