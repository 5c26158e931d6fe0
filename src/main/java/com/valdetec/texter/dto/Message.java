/*
 * Holds one text message as a flat record whose fields map, through DatabaseUtil annotations, to
 * columns of the messages table, with each column's SQL type written beside its field. Identity
 * follows uuid alone: equals and hashCode both read only that field, so two instances with
 * different bodies or states still match when their uuids do. The nested enum turns the stored
 * transmission_state string into a constant, and MessageStatusCode gathers the integer codes kept
 * in statusCode. Fields are public and the setters only assign, so callers can write either way
 * and nothing is checked.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

import java.io.Serializable;
import java.util.Date;

@DatabaseUtil.DatabaseTable(name = "messages")
public class Message implements Serializable {

    /**
     * Built once from Message.class when the class loads and shared by every instance as the table
     * descriptor.
     */
    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(Message.class);

    /**
     * Autoincrement primary key of the local row, separate from the long id field further down,
     * which has its own NOT NULL column and index.
     */
    @DatabaseUtil.DatabaseColumn(column = "_id", type = "INTEGER PRIMARY KEY AUTOINCREMENT")
    public int _id;

    @DatabaseUtil.DatabaseColumn(column = "body", type = "VARCHAR(2000)")
    public String body;

    /**
     * A freshly built object holds 0, which is NO_CONFIRMATION; the -1000 column default applies
     * only to an insert that leaves status_code out.
     */
    @DatabaseUtil.DatabaseColumn(column = "status_code", type = "INT DEFAULT -1000")
    public int statusCode;

    @DatabaseUtil.DatabaseColumn(column = "device_id", type = "LONG NOT NULL")
    public long deviceId;

    /**
     * NOT NULL in the table and indexed, and it is the only field equals and hashCode use, so
     * changing it while the instance is a HashSet element or HashMap key leaves it filed under the
     * old hash.
     */
    @DatabaseUtil.DatabaseIndex(name = "MESSAGE_UUID_INDEX", on = "uuid")
    @DatabaseUtil.DatabaseColumn(column = "uuid", type = "VARCHAR(500) NOT NULL")
    public String uuid;

    @DatabaseUtil.DatabaseColumn(column = "tokens", type = "VARCHAR(4000)")
    public String tokens;

    @DatabaseUtil.DatabaseColumn(column = "contact_id", type = "LONG")
    public long contactId;

    @DatabaseUtil.DatabaseColumn(column = "contact_device_id", type = "LONG")
    public long contactDeviceId;

    /**
     * The Date field sits on a column declared LONG, and MESSAGE_DATE_INDEX covers it for lookups
     * and ordering by date.
     */
    @DatabaseUtil.DatabaseColumn(column = "date", type = "LONG")
    @DatabaseUtil.DatabaseIndex(name = "MESSAGE_DATE_INDEX", on = "date")
    public Date date;

    @DatabaseUtil.DatabaseColumn(column = "address", type = "VARCHAR(500)")
    public String address;

    @DatabaseUtil.DatabaseColumn(column = "cc", type = "VARCHAR(500)")
    public String cc;

    @DatabaseUtil.DatabaseColumn(column = "bcc", type = "VARCHAR(500)")
    public String bcc;

    /**
     * The Java name mobileNumber differs from its column, friend_handset, so hand-written SQL must
     * use the column name.
     */
    @DatabaseUtil.DatabaseColumn(column = "friend_handset", type = "VARCHAR(500)")
    public String mobileNumber;

    @DatabaseUtil.DatabaseColumn(column = "last_name", type = "VARCHAR(500)")
    public String lastName;

    @DatabaseUtil.DatabaseColumn(column = "first_name", type = "VARCHAR(500)")
    public String firstName;

    /**
     * Like the other boolean fields, this maps to an INT column; read, deleted, hasAttachments,
     * visible and isParent are NOT NULL, while errorState is not.
     */
    @DatabaseUtil.DatabaseColumn(column = "read", type = "INT NOT NULL")
    public boolean read;

    @DatabaseUtil.DatabaseColumn(column = "deleted", type = "INT NOT NULL")
    public boolean deleted;

    @DatabaseUtil.DatabaseColumn(column = "type", type = "VARCHAR(400)")
    public String type;

    @DatabaseUtil.DatabaseColumn(column = "fingerprint", type = "VARCHAR(4000)")
    @DatabaseUtil.DatabaseIndex(name = "MESSAGE_FINGERPRINT_INDEX", on = "fingerprint")
    public String fingerprint;

    /**
     * Stored as plain text; MessageTransmissionState.parse maps it back to an enum constant, and
     * getState gives the text to store.
     */
    @DatabaseUtil.DatabaseColumn(column = "transmission_state", type = "VARCHAR(400)")
    public String transmissionState;

    @DatabaseUtil.DatabaseColumn(column = "error_state", type = "INT")
    public boolean errorState;

    @DatabaseUtil.DatabaseColumn(column = "error_description", type = "VARCHAR(400)")
    public String errorDescription;

    @DatabaseUtil.DatabaseColumn(column = "status_description", type = "VARCHAR(400)")
    public String statusDescription;

    @DatabaseUtil.DatabaseColumn(column = "has_attachments", type = "INT NOT NULL")
    public boolean hasAttachments;

    @DatabaseUtil.DatabaseColumn(column = "attachment_key", type = "VARCHAR(400)")
    public String attachmentKey;

    @DatabaseUtil.DatabaseColumn(column = "visible", type = "INT NOT NULL")
    public boolean visible;

    @DatabaseUtil.DatabaseColumn(column = "operator_id", type = "LONG")
    public long operatorId;

    @DatabaseUtil.DatabaseColumn(column = "externalId", type = "VARCHAR(400)")
    public String externalId;

    /**
     * Same value that id starts with, so an id equal to UNDEFINED_ID means setId has not changed
     * it.
     */
    public static final int UNDEFINED_ID = -1;

    @DatabaseUtil.DatabaseColumn(column = "parentId", type = "LONG")
    public long parentId;

    @DatabaseUtil.DatabaseColumn(column = "isParent", type = "INT NOT NULL")
    public boolean isParent;

    /**
     * Starts at -1 and keeps it until setId is called; the column is NOT NULL and indexed as
     * MESSAGE_ID_INDEX.
     */
    @DatabaseUtil.DatabaseColumn(column = "id", type = "LONG NOT NULL")
    @DatabaseUtil.DatabaseIndex(name = "MESSAGE_ID_INDEX", on = "id")
    /**
     * Unique identifier of the message.
     */
    public long id = -1;

    /**
     * Has no column annotation, unlike the fields above, and starts false; toString still prints
     * it first.
     */
    public boolean sending = false;

    /**
     * Each constant carries a state string spelled the same as its name, which is the text the
     * transmission_state column holds.
     */
    public static enum MessageTransmissionState {
        PREPPING("PREPPING"),
        ACCEPTED("ACCEPTED"),
        QUEUED("QUEUED"),
        DELIVERED("DELIVERED"),
        ERROR("ERROR"),
        UNKNOWN("UNKNOWN");

        private String state;

        private MessageTransmissionState(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }

        /**
         * Compares the input with each known string by exact, case-sensitive equals, so null, a
         * lowercase spelling such as "queued", or any unlisted text gives UNKNOWN; "UNKNOWN"
         * itself also lands there through the final return rather than a branch of its own.
         */
        public static MessageTransmissionState parse(String dbValue) {
            if ("PREPPING".equals(dbValue)) {
                return PREPPING;
            } else if ("ACCEPTED".equals(dbValue)) {
                return ACCEPTED;
            } else if ("QUEUED".equals(dbValue)) {
                return QUEUED;
            } else if ("DELIVERED".equals(dbValue)) {
                return DELIVERED;
            } else if ("ERROR".equals(dbValue)) {
                return ERROR;
            }

            return UNKNOWN;
        }
    }

    /**
     * Integer values kept in statusCode: the documented outgoing and incoming codes run 0 to 7,
     * TEMP and ERROR sit below zero, and none of them equals the -1000 column default.
     */
    public class MessageStatusCode {

        /**
         * Temp status code
         */
        public static final int TEMP = -100;

        public static final int ERROR = -1;

        /**
         * 0 Outgoing, needs confirmation from operator
         */
        public static final int NO_CONFIRMATION = 0;

        /**
         * 1 Outgoing, queued by wireless operator
         */
        public static final int QUEUED_1 = 1;

        public static final int QUEUED_2 = 2;

        public static final int QUEUED_3 = 3;

        /**
         * 4 Incoming, received
         */
        public static final int RECEIVED = 4;

        /**
         * 5 Outgoing, failed to send
         */
        public static final int FAILED_1 = 5;

        /**
         * 6 Outgoing, sent by operator
         */
        public static final int SENT = 6;

        public static final int FAILED_2 = 7;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setContactDeviceId(long contactDeviceId) {
        this.contactDeviceId = contactDeviceId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setErrorState(boolean errorState) {
        this.errorState = errorState;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public void setAttachmentKey(String attachmentKey) {
        this.attachmentKey = attachmentKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * Sets the isParent field; the method name drops the is prefix that the field and its column
     * keep.
     */
    public void setParent(boolean isParent) {
        this.isParent = isParent;
    }

    public void setTransmissionState(String transmissionState) {
        this.transmissionState = transmissionState;
    }

    /**
     * Equality rests only on uuid: two messages with null uuids are equal, and a null uuid never
     * equals a non-null one. A null or non-Message argument returns false at the instanceof check.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Message))
            return false;
        Message message = (Message) object;
        return message.uuid == null ? uuid == null : message.uuid.equals(uuid);
    }

    /**
     * Uses the same single field as equals, so equal messages share a hash; for example a null
     * uuid gives 31 * 17 + 0 = 527.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        return result;
    }

    /**
     * Lists sending, id and _id first and then the column fields; string fields appear in single
     * quotes except externalId, and nulls print as null.
     */
    @Override
    public String toString() {
        return "Message{" +
                "sending=" + sending +
                ", id=" + id +
                ", _id=" + _id +
                ", body='" + body + '\'' +
                ", statusCode=" + statusCode +
                ", deviceId=" + deviceId +
                ", uuid='" + uuid + '\'' +
                ", tokens='" + tokens + '\'' +
                ", contactId=" + contactId +
                ", contactDeviceId=" + contactDeviceId +
                ", date=" + date +
                ", address='" + address + '\'' +
                ", cc='" + cc + '\'' +
                ", bcc='" + bcc + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", lastName='" + lastName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", read=" + read +
                ", deleted=" + deleted +
                ", type='" + type + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", errorState=" + errorState +
                ", errorDescription='" + errorDescription + '\'' +
                ", statusDescription='" + statusDescription + '\'' +
                ", hasAttachments=" + hasAttachments +
                ", visible=" + visible +
                ", operatorId=" + operatorId +
                ", externalId=" + externalId +
                ", parentId=" + parentId +
                ", isParent=" + isParent +
                ", transmissionState=" + transmissionState +

                '}';
    }
}
