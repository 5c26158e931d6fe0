/*
 * Adds default-value variants of convert and restore to any RestorableConverter. Each variant
 * calls the throwing form. On any exception it logs the input and the default to Crashlytics,
 * records the exception, and returns the caller's default instead of propagating.
 */
package com.valdetec.texter.activities.main.v2.converter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.concurrency.RestorableConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConverterAdapter<TFrom, TTo> implements RestorableConverter<TFrom, TTo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractConverterAdapter.class);
    /**
     * Fetched once per converter instance, when the instance is constructed.
     */
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public TTo convert(TFrom object, TTo defaultValue) {
        try {
            return convert(object);
        } catch (Exception e) {
            crashlytics.log(String.format("==X Failed to convert [%s]. Returning default [%s]", object, defaultValue));
            crashlytics.recordException(e);

            return defaultValue;
        }
    }

    /**
     * Subclasses whose restore throws UnsupportedOperationException still return the default here,
     * because any Exception is caught.
     */
    public TFrom restore(TTo object, TFrom defaultValue) {
        try {
            return restore(object);
        } catch (Exception e) {
            crashlytics.log(String.format("==X Failed to restore [%s]. Returning default [%s]", object, defaultValue));
            crashlytics.recordException(e);

            return defaultValue;
        }
    }
}
