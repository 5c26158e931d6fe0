/*
 * Each create call makes a fresh instance; a missing or inaccessible constructor, or one that
 * throws, surfaces as the declared Exception.
 */
package com.valdetec.util;

/**
 * Creates instances through the class's no-argument constructor.
 */
public class ReflectionFactory<T> implements Factory<T> {

    private final Class<T> clazz;

    public ReflectionFactory(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T create() throws Exception {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
