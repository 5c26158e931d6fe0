/*
 * Creates cloud controllers by class through reflection. Each class must have an accessible
 * no-argument constructor. Reflection failures are rethrown as IllegalStateException.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import com.valdetec.webclient2.AbstractCloudController;

public class ControllerFactory {
    private static final String DEFAULT_API_HOST = "api.messaging.example";
    private static final String DEFAULT_API_SCHEME = "https";

    public <T extends AbstractCloudController> T create(Class<T> clazz) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        T controller;

        try {
            // Class.newInstance calls the no-argument constructor; an exception thrown inside that
            // constructor is not wrapped by the catches below.
            controller = initController(clazz.newInstance());
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }

        return controller;
    }

    private  <T extends AbstractCloudController> T initController(T controller) {
        return controller;
    }
}
