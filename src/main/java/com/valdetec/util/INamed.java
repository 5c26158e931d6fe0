package com.valdetec.util;

/**
 * Anything with a first and a last name.
 */
public interface INamed {

    String getFirstName();

    String getLastName();
}
