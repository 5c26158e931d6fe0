package com.valdetec.signals.presence;

import java.io.Serializable;

/**
 * Product a presence belongs to. Serialized enums are written by name, so renaming a constant
 * changes its stored form.
 */
public enum ProductLine implements Serializable {

    /**
     * Represents ZipGroup
     */
    ZIPGROUPS,

    /**
     * Represents Device Carbon
     */
    DEVICE_CARBON,

    /**
     * Tablet web texter.
     */
    TABLET_TEXTER,

    PEEPS,

    /**
     * Represents the website
     */
    WEBSITE,

    DESKTOP_APP,


}
