package com.valdetec.signals.presence;

import java.io.Serializable;

/**
 * Presence states a user can show, running from actively online down to offline.
 */
public enum PresenceStatus implements Serializable {

    //UserStatus to indicate they're logged in & actively online
    ONLINE,
    //UserStatus to indicate they're logged in but idle (or server declared them as idle)
    AWAY,
    //UserStatus to indicate the users wants others to know they're busy
    BUSY,
    //UserStatus to indicate the users has gone invisible
    INVISIBLE,
    //UserStatus to indicate they're offline
    OFFLINE;
}
