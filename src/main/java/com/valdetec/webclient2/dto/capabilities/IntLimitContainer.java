package com.valdetec.webclient2.dto.capabilities;

/**
 * A counted capability, {"enabled":true,"limit":5}; a limit of -1 means unlimited.
 */
public class IntLimitContainer {
    private boolean enabled;
    private int limit;

    public boolean isEnabled() {
        return enabled;
    }

    public int getLimit() {
        return limit;
    }
}
