/*
 * Holds the signed-in user's profile as a read-only value, which UserGetResponse unwraps from the
 * user key.
 */
package com.valdetec.webclient2.dto;

/**
 * The signed-in user as user/get sends it.
 */
public class User {
    /**
     * Numeric user id; accountId below is a separate field, and it is held as a string.
     */
    private long userId;
    private String firstName;
    private String lastName;
    private String mobileNumber;
    private String email;
    private String title;
    private String loc;
    private String notes;
    private String carrier;
    /**
     * A long device id, the same type as Message's deviceId.
     */
    private long websiteDeviceId;
    private boolean operatorEnabled;
    /**
     * Held as long, while accountId is a string, so the two ids cannot be compared directly.
     */
    private long orgCustomerId;
    private String accountId;

    public long getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getTitle() {
        return title;
    }

    public String getLoc() {
        return loc;
    }

    public String getNotes() {
        return notes;
    }

    public String getCarrier() {
        return carrier;
    }

    public long getWebsiteDeviceId() {
        return websiteDeviceId;
    }

    public boolean isOperatorEnabled() {
        return operatorEnabled;
    }

    public long getOrgCustomerId() {
        return orgCustomerId;
    }

    public String getAccountId() {
        return accountId;
    }
}
