/*
 * Represents an account holder as a row of the users table, extending BasicDto and filling the
 * Named contract from its mobileNumber, firstName and lastName fields. Accessors only assign or
 * return fields, with no checks.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

import java.io.Serializable;

@DatabaseUtil.DatabaseTable(name = "users")
public class User extends BasicDto implements Named, Serializable {

    private static final long serialVersionUID = -8468195509398223129L;

    /**
     * Built from User.class when the class loads and shared by every instance.
     */
    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(User.class);

    /**
     * accountId, orgCustomerId and title carry no DatabaseColumn annotation, unlike the fields
     * after them, so they are not among the declared columns of users.
     */
    public String accountId;

    /**
     * NOT NULL, as are operator_enabled and website_device_id; the long fields start at 0 and the
     * boolean at false, so an object always has a value for each.
     */
    @DatabaseUtil.DatabaseColumn(column = "user_id", type = "LONG NOT NULL")
    public long userId;

    public long orgCustomerId;

    public String title;

    @DatabaseUtil.DatabaseColumn(column = "email", type = "VARCHAR(100)")
    public String email;

    /**
     * Backs the Named number accessors; its column is mobile_number, while Message maps its
     * mobileNumber field to friend_handset.
     */
    @DatabaseUtil.DatabaseColumn(column = "mobile_number", type = "VARCHAR(500)")
    public String mobileNumber;

    @DatabaseUtil.DatabaseColumn(column = "first_name", type = "VARCHAR(500)")
    public String firstName;

    @DatabaseUtil.DatabaseColumn(column = "last_name", type = "VARCHAR(500)")
    public String lastName;

    @DatabaseUtil.DatabaseColumn(column = "session_key", type = "VARCHAR(500)")
    public String sessionKey;

    @DatabaseUtil.DatabaseColumn(column = "location", type = "VARCHAR(100)")
    public String location;

    @DatabaseUtil.DatabaseColumn(column = "operator_enabled", type = "INT NOT NULL")
    public boolean operatorEnabled;

    @DatabaseUtil.DatabaseColumn(column = "notes", type = "VARCHAR(500)")
    public String notes;
    
    @DatabaseUtil.DatabaseColumn(column = "carrier", type = "VARCHAR(50)")
    public String carrier;

    @DatabaseUtil.DatabaseColumn(column = "website_device_id", type = "LONG NOT NULL")
    public long websiteDeviceId;

    /**
     * The six Named methods read and write the plain fields directly, so each getter returns
     * whatever was last set, null included.
     */
    @Override
    public String getMobileNumber() {
        return mobileNumber;
    }

    @Override
    public void setMobileNumber(String number) {
        this.mobileNumber = number;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isOperatorEnabled() {
        return operatorEnabled;
    }

    /**
     * Sets operatorEnabled; the parameter is named operatorOn but feeds the same field
     * isOperatorEnabled reads.
     */
    public void setOperatorEnabled(boolean operatorOn) {
        this.operatorEnabled = operatorOn;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return this.email;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setWebsiteDeviceId(long websiteDeviceId) {
        this.websiteDeviceId = websiteDeviceId;
    }

    public void setOrgCustomerId(long orgCustomerId) {
        this.orgCustomerId = orgCustomerId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
