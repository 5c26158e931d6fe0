/*
 * Lists the kinds of client a presence can come from, with NONE as the fallback.
 */
package com.valdetec.signals.presence;

import java.io.Serializable;

public enum PresenceCategory implements Serializable {
    Phone,
    Browser,
    Tablet,
    Desktop,
    TV,
    Car,

    //Fallback no category
    NONE;
}
