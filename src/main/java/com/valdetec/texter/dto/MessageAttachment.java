/*
 * Describes one file attached to a message as a row of the attachments table, adding storage,
 * type, size and timestamp columns to what ChildDto supplies. getMessageAttachmentType reads only
 * mimeType and sorts it into one of four categories.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

import java.util.Date;

@DatabaseUtil.DatabaseTable(name = "attachments")
public class MessageAttachment extends ChildDto {

    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(MessageAttachment.class);

    /**
     * Category codes 1 to 4 returned by getMessageAttachmentType; OTHER covers both a missing MIME
     * type and any unmatched one.
     */
    public static final int MESSAGE_ATTACHMENT_TYPE_IMAGE = 1;
    public static final int MESSAGE_ATTACHMENT_TYPE_AUDIO = 2;
    public static final int MESSAGE_ATTACHMENT_TYPE_VIDEO = 3;
    public static final int MESSAGE_ATTACHMENT_TYPE_OTHER = 4;

    @DatabaseUtil.DatabaseColumn(column = "storage_key", type = "VARCHAR(255)")
    public String storageKey;

    @DatabaseUtil.DatabaseColumn(column = "mime_type", type = "VARCHAR(100)")
    public String mimeType;

    @DatabaseUtil.DatabaseColumn(column = "file_name", type = "VARCHAR(255)")
    public String fileName;

    @DatabaseUtil.DatabaseColumn(column = "file_size", type = "LONG")
    public long fileSize;

    @DatabaseUtil.DatabaseColumn(column = "height", type = "INT")
    public int height;

    @DatabaseUtil.DatabaseColumn(column = "date_created", type = "LONG")
    public Date dateCreated;

    @DatabaseUtil.DatabaseColumn(column = "last_updated", type = "LONG")
    public Date lastUpdated;

    @DatabaseUtil.DatabaseColumn(column = "message_id", type = "LONG")
    public long messageId;

    @DatabaseUtil.DatabaseColumn(column = "is_new", type = "INT")
    public boolean isNew;

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Tests the MIME type by case-sensitive prefix: "audio/mpeg" gives AUDIO and "image/png" gives
     * IMAGE, while "Image/PNG", "application/pdf" or null fall to OTHER. The three prefixes cannot
     * overlap, so the order of the checks does not change the result.
     */
    public int getMessageAttachmentType() {
        final String mimeType = this.mimeType;
        if (mimeType == null) {
            return MESSAGE_ATTACHMENT_TYPE_OTHER;
        } else if (mimeType.startsWith("audio")) {
            return MESSAGE_ATTACHMENT_TYPE_AUDIO;
        } else if (this.mimeType.startsWith("image")) {
            return MESSAGE_ATTACHMENT_TYPE_IMAGE;
        } else if (this.mimeType.startsWith("video")) {
            return MESSAGE_ATTACHMENT_TYPE_VIDEO;
        } else {
            return MESSAGE_ATTACHMENT_TYPE_OTHER;
        }
    }

    /**
     * Annotated as a VARCHAR(100) column like the fields above; its place after the methods has no
     * effect in Java.
     */
    @DatabaseUtil.DatabaseColumn(column = "scheduled_message_id", type = "VARCHAR(100)")
    public String scheduledMessageId;
}
