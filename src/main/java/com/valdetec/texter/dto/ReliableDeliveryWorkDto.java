/*
 * Stores one unit of reliable-delivery work as a row of the reliable_delivery table and exposes it
 * through the ReliableDeliveryWork interface. Every overridden accessor reads or writes its field
 * directly with no checks, so what a caller sets is exactly what is stored, and the public fields
 * can be written without the setters as well.
 */
package com.valdetec.texter.dto;

import com.valdetec.reliable.ReliableDeliveryWork;
import com.valdetec.texter.util.DatabaseUtil;

@DatabaseUtil.DatabaseTable(name = "reliable_delivery")
public class ReliableDeliveryWorkDto implements ReliableDeliveryWork {

    public static DatabaseUtil.DbInfo db = new DatabaseUtil.DbInfo(ReliableDeliveryWorkDto.class);

    /**
     * Local autoincrement key; none of the interface methods here read or set it.
     */
    @DatabaseUtil.DatabaseColumn(column = "_id", type = "INTEGER PRIMARY KEY AUTOINCREMENT")
    public int _id;

    /**
     * uniqueKey and workType are TEXT NOT NULL, so both must be filled before the row is inserted.
     */
    @DatabaseUtil.DatabaseColumn(column = "unique_key", type = "TEXT NOT NULL")
    public String uniqueKey;

    @DatabaseUtil.DatabaseColumn(column = "work_type", type = "TEXT NOT NULL")
    public String workType;

    @DatabaseUtil.DatabaseColumn(column = "date_created", type = "INTEGER")
    public long dateCreated;

    @DatabaseUtil.DatabaseColumn(column = "date_completed", type = "INTEGER")
    public long dateCompleted;

    /**
     * Held as raw bytes in a BLOB column; their encoding is whatever the caller of setParameters
     * supplied.
     */
    @DatabaseUtil.DatabaseColumn(column = "parameter_list", type = "BLOB")
    public byte[] parameters;

    @DatabaseUtil.DatabaseColumn(column = "last_result_code", type = "INTEGER")
    public int lastResultCode;

    /**
     * The int and long fields from here on start at 0 on a new object and use INTEGER columns.
     */
    @DatabaseUtil.DatabaseColumn(column = "failed_attempt_count", type = "INTEGER")
    public int failedAttemptCount;

    @DatabaseUtil.DatabaseColumn(column = "next_retry_attempt", type = "INTEGER")
    public long nextRetryAttempt;

    @DatabaseUtil.DatabaseColumn(column = "working_timestamp", type = "INTEGER")
    public long workingTimestamp;

    @Override
    public String getUniqueKey() {
        return uniqueKey;
    }

    @Override
    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    @Override
    public String getWorkType() {
        return workType;
    }

    @Override
    public void setWorkType(String workType) {
        this.workType = workType;
    }

    @Override
    public long getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public long getDateCompleted() {
        return dateCompleted;
    }

    @Override
    public void setDateCompleted(long dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    /**
     * Returns the same array the field holds, not a copy, so changing its bytes changes this
     * object's parameters; setParameters likewise keeps the caller's array.
     */
    @Override
    public byte[] getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(byte[] parameters) {
        this.parameters = parameters;
    }

    @Override
    public int getLastResultCode() {
        return lastResultCode;
    }

    @Override
    public void setLastResultCode(int lastResultCode) {
        this.lastResultCode = lastResultCode;
    }

    @Override
    public int getFailedAttemptCount() {
        return failedAttemptCount;
    }

    @Override
    public void setFailedAttemptCount(int failedAttemptCount) {
        this.failedAttemptCount = failedAttemptCount;
    }

    @Override
    public long getNextRetryAttempt() {
        return nextRetryAttempt;
    }

    @Override
    public void setNextRetryAttempt(long nextRetryAttempt) {
        this.nextRetryAttempt = nextRetryAttempt;
    }

    @Override
    public long getWorkingTimestamp() {
        return workingTimestamp;
    }

    @Override
    public void setWorkingTimestamp(long workingTimestamp) {
        this.workingTimestamp = workingTimestamp;
    }
}
