/*
 * Holds one switchboard line as a read-only value; userId is also the key LineUnreadData carries,
 * so unread counts can be matched to lines by it.
 */
package com.valdetec.webclient2.dto;

/**
 * One line of /switchboard/accounts/list.
 */
public class SwitchboardAccountData {
    private long userId;
    private String phoneNumber;
    private String displayName;

    public long getUserId() {
        return userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }
}
