package com.valdetec.webclient2.dto;

/**
 * Unread message count of one line (switchboard account), keyed by its user id.
 */
public class LineUnreadData {
    private long userId;
    private int unreadCount;

    public long getUserId() {
        return userId;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
