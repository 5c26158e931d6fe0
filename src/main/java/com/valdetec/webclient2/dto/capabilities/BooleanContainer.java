/*
 * Holds one flag as a read-only value; a missing enabled key leaves it at the boolean default,
 * false.
 */
package com.valdetec.webclient2.dto.capabilities;

/**
 * An on/off capability, {"enabled":true}.
 */
public class BooleanContainer {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
