/*
 * Holds one group and its members as read-only values; getMembers hands out the array itself, so a
 * caller that changes its elements changes this group's members.
 */
package com.valdetec.webclient2.dto;

/**
 * A group found by v2/search/group-list, with its members.
 */
public class SearchedGroup {
    private long id;
    private String name;
    private GroupMember[] members;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public GroupMember[] getMembers() {
        return members;
    }

    /**
     * A member as the search reports it: id, mobile number and full name only.
     */
    public static class GroupMember {
        private long id;
        private String mobileNumber;
        private String fullName;

        public long getId() {
            return id;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public String getFullName() {
            return fullName;
        }
    }
}
