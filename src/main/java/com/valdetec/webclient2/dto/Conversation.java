/*
 * Carries one conversation's ids, recipients, counters, timestamps, a summary of the latest
 * message and contact, its group and the full contacts array. Most fields pair a getter with a
 * setter, but lastOperatorId, lastUnrepliedDate and state are read-only here. The contacts array
 * feeds the derived strings and is handed to and from callers as the same array, without copying.
 */
package com.valdetec.webclient2.dto;

import com.google.gson.Gson;

import java.util.Date;

/**
 * A conversation as the server sends it (conversation/list, conversation/get, session updates).
 * Field names are the JSON keys; dates come as date strings. The three derived getters at the end
 * flatten the contacts for local storage.
 */
public class Conversation {
    private long id;
    private long deviceId;
    private String fingerprint;
    private String address;
    private String cc;
    private String bcc;
    private int unreadCount;
    private boolean deleted;
    /**
     * The JSON key follows the field name, so it is isNew itself, and the setter is therefore
     * setIsNew.
     */
    private boolean isNew;
    private long version;
    private Date dateCreated;
    private Date lastUpdated;
    private Date lastMessageDate;
    private String lastMessageBody;
    private Date lastNonDeletedMessageDate;
    /**
     * This snapshot of the latest contact is kept apart from contacts, so it can differ from every
     * array entry and is not refreshed by setContacts.
     */
    private long lastContactId;
    private long lastContactDeviceId;
    private String lastContactMobileNumber;
    private String lastContactFirstName;
    private String lastContactLastName;
    private long lastOperatorId;
    private Date lastUnrepliedDate;
    private long groupId;
    private String groupName;
    /**
     * May be null; each derived getter then returns null rather than failing.
     */
    private Contact[] contacts;
    private State[] state;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public String getLastMessageBody() {
        return lastMessageBody;
    }

    public void setLastMessageBody(String lastMessageBody) {
        this.lastMessageBody = lastMessageBody;
    }

    public Date getLastNonDeletedMessageDate() {
        return lastNonDeletedMessageDate;
    }

    public void setLastNonDeletedMessageDate(Date lastNonDeletedMessageDate) {
        this.lastNonDeletedMessageDate = lastNonDeletedMessageDate;
    }

    public long getLastContactId() {
        return lastContactId;
    }

    public void setLastContactId(long lastContactId) {
        this.lastContactId = lastContactId;
    }

    public long getLastContactDeviceId() {
        return lastContactDeviceId;
    }

    public void setLastContactDeviceId(long lastContactDeviceId) {
        this.lastContactDeviceId = lastContactDeviceId;
    }

    public String getLastContactMobileNumber() {
        return lastContactMobileNumber;
    }

    public void setLastContactMobileNumber(String lastContactMobileNumber) {
        this.lastContactMobileNumber = lastContactMobileNumber;
    }

    public String getLastContactFirstName() {
        return lastContactFirstName;
    }

    public void setLastContactFirstName(String lastContactFirstName) {
        this.lastContactFirstName = lastContactFirstName;
    }

    public String getLastContactLastName() {
        return lastContactLastName;
    }

    public void setLastContactLastName(String lastContactLastName) {
        this.lastContactLastName = lastContactLastName;
    }

    public long getLastOperatorId() {
        return lastOperatorId;
    }

    public Date getLastUnrepliedDate() {
        return lastUnrepliedDate;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the array itself, so changes made through it show up in the derived getters.
     */
    public Contact[] getContacts() {
        return contacts;
    }

    public void setContacts(Contact[] contacts) {
        this.contacts = contacts;
    }

    public State[] getState() {
        return state;
    }

    /**
     * The contacts' names joined with ", " (a contact without a name shows its mobile number), or
     * null when there are no contacts.
     */
    public String getCommaDelimitedContactList() {
        // Empty and null arrays both give null rather than an empty string.
        if (contacts == null || contacts.length == 0) {
            return null;
        }
        StringBuilder list = new StringBuilder();
        for (Contact contact : contacts) {
            // First and last name joined by a space and then trimmed, so a lone first name gives
            // "Ann" and no names at all gives an empty string.
            String name = ((contact.getFirstName() == null ? "" : contact.getFirstName()) + " "
                    + (contact.getLastName() == null ? "" : contact.getLastName())).trim();
            // The separator goes in only once something has been written, so the list never starts
            // with a comma.
            if (list.length() > 0) {
                list.append(", ");
            }
            // Example: contacts Ann Lee and an unnamed 2065550100 give "Ann Lee, 2065550100".
            list.append(name.isEmpty() ? contact.getMobileNumber() : name);
        }
        return list.toString();
    }

    /**
     * The contacts as a JSON array, the form the app later parses back into Contact[]; null when
     * there are no contacts.
     */
    public String getContactsArrayString() {
        // Only a null array gives null; an empty array gives "[]". A new Gson with default
        // settings is made per call, and those settings leave out null fields.
        return contacts == null ? null : new Gson().toJson(contacts);
    }

    /**
     * The contacts' server ids joined with ",", e.g. "12,15"; null when there are no contacts.
     */
    public String getContactsIdString() {
        if (contacts == null || contacts.length == 0) {
            return null;
        }
        StringBuilder ids = new StringBuilder();
        for (Contact contact : contacts) {
            // The length test works because each appended id is at least one digit, so ids is
            // nonempty after the first contact; a single contact yields just its id, e.g. "7".
            if (ids.length() > 0) {
                ids.append(",");
            }
            // Only the server id is written, not deviceId, so two contacts with the same id but
            // different devices give the same number twice.
            ids.append(contact.getId());
        }
        return ids.toString();
    }
}
