/*
 * Holds one scheduled task as a read-only value filled from JSON. Unlike Message, its ids are
 * strings, and it has no equals of its own, so code that matches tasks has to compare getTaskId
 * itself.
 */
package com.valdetec.webclient2.dto;

import java.util.Date;

/**
 * A message waiting to be sent later, one task of messaging/schedule/query. operatorId is a
 * string on this endpoint; attachmentsKeysArrayString and attachmentsUrls are plain strings.
 */
public class ScheduledMessage {
    private String taskId;
    private String fingerprint;
    private String body;
    private String cc;
    private String bcc;
    private String subject;
    private String timezone;
    private String externalMessageId;
    /**
     * Kept as isDynamic so the JSON key matches; the getter is therefore getIsDynamic rather than
     * isDynamic.
     */
    private boolean isDynamic;
    private Date scheduledTime;
    private Date sentTime;
    private String status;
    /**
     * A string here, whereas Message and Operator hold operator ids as long, so comparing it with
     * them needs a conversion such as Long.parseLong.
     */
    private String operatorId;
    /**
     * The key array arrives as a single string and is not split here; callers must parse it into
     * keys themselves.
     */
    private String attachmentsKeysArrayString;
    private String attachmentsUrls;

    public String getTaskId() {
        return taskId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getBody() {
        return body;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getExternalMessageId() {
        return externalMessageId;
    }

    public boolean getIsDynamic() {
        return isDynamic;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public Date getSentTime() {
        return sentTime;
    }

    public String getStatus() {
        return status;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getAttachmentsKeysArrayString() {
        return attachmentsKeysArrayString;
    }

    public String getAttachmentsUrls() {
        return attachmentsUrls;
    }
}
