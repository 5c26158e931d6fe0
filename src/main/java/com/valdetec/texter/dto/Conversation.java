/*
 * A conversations-table row summarising one thread: recipient address and contact lists, cc and
 * bcc, a snapshot of the last message and last contact, the unread count, group, operator and
 * typing state, and flags such as deleted and signature enabled. The fingerprint is its identity:
 * it is unique and indexed, and equals and hashCode use it alone. A new conversation can hold a
 * temporary TEMP-prefixed fingerprint until a permanent one is set. Static helpers test
 * fingerprints and total the unread counts across a list.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@DatabaseUtil.DatabaseTable(name = "conversations")
public class Conversation extends ChildDto {
    /**
     * Same string as the column declared on isSignatureEnabled below, so the two must change
     * together.
     */
    public static final String COLUMN_NAME_IS_SIGNATURE_ENABLED = "is_signature_enabled";

    /**
     * Held as an int though its column is declared LONG.
     */
    @DatabaseUtil.DatabaseColumn(column = "version", type = "LONG")
    public int version;
    @DatabaseUtil.DatabaseColumn(column = "address", type = "VARCHAR(500) NOT NULL")
    public String address;
    @DatabaseUtil.DatabaseColumn(column = "contacts", type = "VARCHAR(500)")
    public String contacts;

    @DatabaseUtil.DatabaseColumn(column = "is_new", type = "INT")
    public boolean isNew;


    @DatabaseUtil.DatabaseColumn(column = "last_updated", type = "LONG")
    public Date lastUpdated;
    @DatabaseUtil.DatabaseColumn(column = "last_message_body", type = "VARCHAR(2000)")
    public String lastMessageBody;
    @DatabaseUtil.DatabaseColumn(column = "last_message_date", type = "LONG")
    public Date lastMessageDate;
    @DatabaseUtil.DatabaseColumn(column = "last_contact_id", type = "LONG")
    public long lastContactId;
    @DatabaseUtil.DatabaseColumn(column = "last_contact_device_id", type = "LONG")
    public long lastContactDeviceId;
    /**
     * The last_contact fields hold the last contact's id, device id, mobile number and names on
     * this row; getFullName reads the two names.
     */
    @DatabaseUtil.DatabaseColumn(column = "last_contact_mobile_number", type = "VARCHAR(500)")
    public String lastContactMobileNumber;
    @DatabaseUtil.DatabaseColumn(column = "last_contact_first_name", type = "VARCHAR(500)")
    public String lastContactFirstName;
    @DatabaseUtil.DatabaseColumn(column = "last_contact_last_name", type = "VARCHAR(500)")
    public String lastContactLastName;
    /**
     * Kept separate from lastMessageDate; both use LONG columns like the other Date fields here.
     */
    @DatabaseUtil.DatabaseColumn(column = "last_non_deleted_message_date", type = "LONG")
    public Date lastNonDeletedMessageDate;
    @DatabaseUtil.DatabaseColumn(column = "date_created", type = "LONG")
    public Date dateCreated;
    @DatabaseUtil.DatabaseColumn(column = "contactids", type = "VARCHAR(500)")
    public String contactIds;

    @DatabaseUtil.DatabaseColumn(column = "cc", type = "VARCHAR(500)")
    public String cc;
    @DatabaseUtil.DatabaseColumn(column = "bcc", type = "VARCHAR(500)")
    public String bcc;

    /**
     * The only NOT NULL column declared in this class besides address and fingerprint.
     */
    @DatabaseUtil.DatabaseColumn(column = "deleted", type = "INT NOT NULL")
    public boolean deleted;
    @DatabaseUtil.DatabaseColumn(column = "group_id", type = "LONG")
    public long groupId;
    @DatabaseUtil.DatabaseColumn(column = "unread_count", type = "INT")
    public int unreadCount;
    @DatabaseUtil.DatabaseColumn(column = "group_name", type = "VARCHAR(500)")
    public String groupName;
    /**
     * The column default is -1, while the field's Java default is 0.
     */
    @DatabaseUtil.DatabaseColumn(column = "last_operator_id", type = "LONG DEFAULT -1")
    private long lastOperatorId;
    @DatabaseUtil.DatabaseColumn(column = "typing_operator_id", type = "LONG")
    private long typingOperatorId;
    /**
     * This field, typingDate, typingOperatorId and lastOperatorId are private and reached only
     * through their accessors, unlike the public fields around them.
     */
    @DatabaseUtil.DatabaseColumn(column = "last_unreplied_date", type = "LONG")
    private Date lastUnrepliedDate;
    @DatabaseUtil.DatabaseColumn(column = "typing_date", type = "LONG")
    private Date typingDate;

    @DatabaseUtil.DatabaseColumn(column = "is_signature_enabled", type = "INT")
    public boolean isSignatureEnabled;
    /**
     * Unique and indexed; equals and hashCode rely on it, so changing it while the object sits in
     * a hash-based set or map loses it there.
     */
    @DatabaseUtil.DatabaseColumn(column = "fingerprint", type = "VARCHAR(100) NOT NULL UNIQUE")
    @DatabaseUtil.DatabaseIndex(name = "CONVERSATION_FINGERPRINT_INDEX", on = "fingerprint")
    public String fingerprint;

    @DatabaseUtil.DatabaseColumn(column = "comma_delimited_contact_list", type = "VARCHAR(500)")
    public String commaDelimitedContactList;

    /**
     * Table description created once from Conversation.class and shared by every instance.
     */
    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(Conversation.class);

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

    public long getTypingOperatorId() {
        return typingOperatorId;
    }

    public void setTypingOperatorId(long typingOperatorId) {
        this.typingOperatorId = typingOperatorId;
    }

    public Date getTypingDate() {
        return typingDate;
    }

    public void setTypingDate(Date typingDate) {
        this.typingDate = typingDate;
    }

    public long getLastOperatorId() {
        return lastOperatorId;
    }

    public void setLastOperatorId(long lastOperatorId) {
        this.lastOperatorId = lastOperatorId;
    }

    public Date getLastUnrepliedDate() {
        return lastUnrepliedDate;
    }

    public void setLastUnrepliedDate(Date lastUnrepliedDate) {
        this.lastUnrepliedDate = lastUnrepliedDate;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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

    public long getLastContactId() {
        return lastContactId;
    }

    public void setLastContactId(long lastContactId) {
        this.lastContactId = lastContactId;
    }

    public Date getLastNonDeletedMessageDate() {
        return lastNonDeletedMessageDate;
    }

    public void setLastNonDeletedMessageDate(Date lastNonDeletedMessageDate) {
        this.lastNonDeletedMessageDate = lastNonDeletedMessageDate;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    /**
     * contactIds and commaDelimitedContactList have setters but no getters in this class.
     */
    public void setCommaDelimitedContactList(String commaDelimitedContactList) {
        this.commaDelimitedContactList = commaDelimitedContactList;
    }

    public void setContactIds(String contactIds) {
        this.contactIds = contactIds;
    }

    /**
     * Prefixes a random UUID with TEMP, giving a 40-character value (4 + 36) that fits the
     * VARCHAR(100) column and that isTemporaryFingerprint recognises; each call replaces the
     * identity used by equals and hashCode.
     */
    public void generateTemporaryFingerprint() {
        this.fingerprint = "TEMP" + UUID.randomUUID().toString();
    }

    public boolean isSignatureEnabled() {
        return isSignatureEnabled;
    }

    public void setSignatureEnabled(boolean isSignatureEnabled) {
        this.isSignatureEnabled = isSignatureEnabled;
    }

    public boolean hasTemporaryFingerprint() {
        return isTemporaryFingerprint(fingerprint);
    }

    /**
     * Null gives false; the check is case-sensitive, so a value starting with lowercase temp is
     * not treated as temporary.
     */
    public static boolean isTemporaryFingerprint(String fingerprint) {
        return fingerprint != null && fingerprint.startsWith("TEMP");
    }

    /**
     * Adds only positive counts, skipping zero and negative ones: counts 3, -1 and 2 give 5; an
     * empty list gives 0.
     */
    public static int getTotalUnreadCount(List<Conversation> conversations) {
        int total = 0;

        for (Conversation conv : conversations) {
            if (conv.unreadCount > 0) {
                total += conv.unreadCount;
            }
        }

        return total;
    }

    /**
     * Only the fingerprint counts, which keeps equality consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Conversation)) {
            return false;
        }

        Conversation c = (Conversation) o;

        // Equal fingerprints make two conversations equal regardless of every other field, address
        // and deleted included.
        if (fingerprint != null && fingerprint.equals(c.fingerprint)) {
            return true;
        }

        // Two conversations with no fingerprint yet are equal to each other, and both hash to 0
        // below.
        return (fingerprint == null && c.fingerprint == null);
    }

    @Override
    public int hashCode() {
        return fingerprint != null ? fingerprint.hashCode() : 0;
    }

    /**
     * Built from the last contact's names, skipping null or blank ones and without trimming. First
     * Ann and last Lee give 'Ann Lee', but with no usable first name the result keeps a leading
     * space, e.g. ' Lee', and with neither name it is empty.
     */
    public String getFullName() {
        String result = "";
        if (this.lastContactFirstName != null && !this.lastContactFirstName.isEmpty() && !StringUtils.isBlank(this.lastContactFirstName)) {
            result += this.lastContactFirstName;
        }
        if (this.lastContactLastName != null && !this.lastContactLastName.isEmpty() && !StringUtils.isBlank(this.lastContactLastName)) {
            result += " " + this.lastContactLastName;
        }

        return result;

    }
}
