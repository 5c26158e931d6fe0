/*
 * Holds one message as a read-only value filled from JSON, with getters only and no setters. Two
 * Message objects are equal when their server ids match, whatever their other fields hold, so a
 * set or map of messages treats an updated copy of a message as the same element as the older
 * copy. toString prints only the identifying fields.
 */
package com.valdetec.webclient2.dto;

import java.util.Date;

/**
 * A message as the server sends it (conversation/get, message/get, session updates). Field names
 * are the JSON keys; dateCreated comes as a date string. Equality is by server id.
 */
public class Message {
    /**
     * Server id and the only field that equals and hashCode read; two messages whose id was never
     * set both hold the long default 0 and so compare equal.
     */
    private long id;
    private String uuid;
    private long deviceId;
    private long contactId;
    private long contactDeviceId;
    private String address;
    private String cc;
    private String bcc;
    private String body;
    private String firstName;
    private String lastName;
    private String mobileNumber;
    private boolean read;
    private boolean deleted;
    private boolean errorState;
    private String fingerprint;
    private Date dateCreated;
    private boolean hasAttachment;
    private String type;
    private String statusDesc;
    private String errorDesc;
    private int statusCode;
    private boolean visible;
    private long operatorId;
    private String externalMessageId;
    private long parentId;
    private boolean parent;
    /**
     * A nested object rather than a plain string, so the state name is reached through
     * getTransmissionState().getName().
     */
    private TransmissionState transmissionState;

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getContactId() {
        return contactId;
    }

    public long getContactDeviceId() {
        return contactDeviceId;
    }

    public String getAddress() {
        return address;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getBody() {
        return body;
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

    public boolean isRead() {
        return read;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isErrorState() {
        return errorState;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public String getType() {
        return type;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isVisible() {
        return visible;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public String getExternalMessageId() {
        return externalMessageId;
    }

    public long getParentId() {
        return parentId;
    }

    public boolean isParent() {
        return parent;
    }

    public TransmissionState getTransmissionState() {
        return transmissionState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain Message, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // Only the id is compared, so two copies of one message at different delivery states,
        // bodies or read flags are equal.
        return id == ((Message) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring its high and low halves, the same mix
        // Long.hashCode uses, so equal ids always give equal hashes. Example: id 4294967297 has
        // high half 1 and low half 1, so it hashes to 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Body, names, numbers and addresses are left out of this string.
        return "Message{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", deviceId=" + deviceId +
                ", fingerprint='" + fingerprint + '\'' +
                ", dateCreated=" + dateCreated +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * Delivery state of the message, e.g. {"name":"DELIVERED"}; the name matches
     * texter.dto.Message.MessageTransmissionState.
     */
    public static class TransmissionState {
        /**
         * The state name, as the server spells it.
         */
        private String name;

        public String getName() {
            return name;
        }
    }
}
