/*
 * Represents a message set to go out at a given time, stored in the ScheduledMessage table with
 * its recipients, body, attachments and status as text columns. equals compares five fields while
 * hashCode uses only taskId, which stays consistent because equal objects always share a taskId.
 * compareTo orders instances by scheduledTime alone, so sorting a list puts the earliest first.
 */
package com.valdetec.texter.dto;

import com.valdetec.texter.util.DatabaseUtil;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;

@DatabaseUtil.DatabaseTable(name = "ScheduledMessage")
public class ScheduledMessage implements Serializable, Comparable<ScheduledMessage> {

    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(ScheduledMessage.class);

    @DatabaseUtil.DatabaseColumn(column = "bcc", type = "VARCHAR(500)")
    public String bcc;

    @DatabaseUtil.DatabaseColumn(column = "body", type = "VARCHAR(600)")
    public String body;

    @DatabaseUtil.DatabaseColumn(column = "cc", type = "VARCHAR(500)")
    public String cc;

    @DatabaseUtil.DatabaseColumn(column = "attachmentsKeys", type = "VARCHAR(500)")
    public String attachmentsKeys;

    @DatabaseUtil.DatabaseColumn(column = "attachmentsUrls", type = "VARCHAR(500)")
    public String attachmentsUrls;

    @DatabaseUtil.DatabaseColumn(column = "subject", type = "VARCHAR(400)")
    public String subject;

    @DatabaseUtil.DatabaseColumn(column = "externalMessageId", type = "VARCHAR(400)")
    public String externalMessageId;

    @DatabaseUtil.DatabaseColumn(column = "timezone", type = "VARCHAR(400)")
    public String timezone;

    @DatabaseUtil.DatabaseColumn(column = "fingerprint", type = "VARCHAR(400)")
    public String fingerprint;

    /**
     * Kept as text here, unlike the long operatorId of Message.
     */
    @DatabaseUtil.DatabaseColumn(column = "operatorId", type = "VARCHAR(500)")
    public String operatorId;

    @DatabaseUtil.DatabaseColumn(column = "isDynamic", type = "INT")
    public boolean isDynamic;

    /**
     * Date fields sit on LONG columns; scheduledTime is the sort key for compareTo and must not be
     * null there.
     */
    @DatabaseUtil.DatabaseColumn(column = "scheduledTime", type = "LONG")
    public Date scheduledTime;

    @DatabaseUtil.DatabaseColumn(column = "sentTime", type = "LONG")
    public Date sentTime;

    @DatabaseUtil.DatabaseColumn(column = "taskId", type = "VARCHAR(500)")
    public String taskId;

    @DatabaseUtil.DatabaseColumn(column = "status", type = "VARCHAR(400)")
    public String status;

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public void setIsDynamic(boolean isDynamic) {
        this.isDynamic = isDynamic;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setExternalMessageId(String externalMessageId) {
        this.externalMessageId = externalMessageId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAttachmentsKeys(String attachmentsKeys) {
        this.attachmentsKeys = attachmentsKeys;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setSentTime(Date sentTime) {
        this.sentTime = sentTime;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * EqualsBuilder compares each pair with equals and treats two nulls as equal, so instances
     * match only when taskId, fingerprint, body, scheduledTime and status all agree; other fields
     * such as cc or subject are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScheduledMessage))
            return false;

        ScheduledMessage mess = (ScheduledMessage) obj;

        return new EqualsBuilder()
                .append(this.taskId, mess.taskId)
                .append(this.fingerprint, mess.fingerprint)
                .append(this.body, mess.body)
                .append(this.scheduledTime, mess.scheduledTime)
                .append(this.status, mess.status)
                .isEquals();
    }

    /**
     * Depends only on taskId, which equals always compares, so equal messages hash alike; a null
     * taskId gives 31 * 17 + 0 = 527.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (taskId != null ? taskId.hashCode() : 0);
        return result;
    }

    /**
     * Orders by scheduledTime ascending, so a 09:00 message sorts before a 10:00 one. A null
     * scheduledTime on either side throws NullPointerException, and two messages at the same
     * instant compare as 0 even when equals is false.
     */
    @Override
    public int compareTo(ScheduledMessage another) {
        return this.scheduledTime.compareTo(another.scheduledTime);
    }
}
