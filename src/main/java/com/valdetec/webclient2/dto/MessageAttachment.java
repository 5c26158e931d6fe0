/*
 * Carries the metadata of one attachment as a read-only value; it does not override equals, so two
 * copies of the same attachment differ unless they are the same object.
 */
package com.valdetec.webclient2.dto;

import java.util.Date;

/**
 * One attachment of a message as listed by messageAttachment/list. The bytes themselves are
 * fetched from hostedContent/get by storageKey.
 */
public class MessageAttachment {
    private long id;
    private long deviceId;
    private long messageId;
    private String storageKey;
    private String mimeType;
    private String fileName;
    /**
     * Held as a long, so sizes beyond the int range do not overflow.
     */
    private long fileSizeBytes;
    private Date dateCreated;
    private Date lastUpdated;
    /**
     * The field is named isNew, so its getter is isNew() rather than isIsNew(), and the JSON key
     * it maps to is isNew as well.
     */
    private boolean isNew;

    public long getId() {
        return id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSizeBytes() {
        return fileSizeBytes;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public boolean isNew() {
        return isNew;
    }
}
