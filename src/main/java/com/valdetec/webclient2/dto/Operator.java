/*
 * Holds one operator as a read-only value filled from JSON, with the role nested in its own
 * object. It does not override equals, so two Operator objects for the same operator are different
 * elements of a set or map; code that matches operators has to compare getOperatorId itself.
 */
package com.valdetec.webclient2.dto;

import java.util.Date;

/**
 * An operator (a person working the account) as operator/get, operator/list and session updates
 * send it. role.roleId 2 is an administrator.
 */
public class Operator {
    private long operatorId;
    private String displayName;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private String title;
    private String phoneNumber;
    private String initials;
    private boolean active;
    private boolean deleted;
    private boolean hasImage;
    private boolean owner;
    private Date lastMessageSent;
    private Date lastPunchedIn;
    /**
     * The role id sits one level down, so the administrator check in the class comment reads
     * getRole().getRoleId() and compares it with 2.
     */
    private Role role;

    public long getOperatorId() {
        return operatorId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getTitle() {
        return title;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getInitials() {
        return initials;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public boolean isOwner() {
        return owner;
    }

    public Date getLastMessageSent() {
        return lastMessageSent;
    }

    public Date getLastPunchedIn() {
        return lastPunchedIn;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Only the role id is mapped; any other keys the role object carries are not read.
     */
    public static class Role {
        private long roleId;

        public long getRoleId() {
            return roleId;
        }
    }
}
