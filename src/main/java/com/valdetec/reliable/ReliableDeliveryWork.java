package com.valdetec.reliable;

/**
 * One queued work item. workType names the work to run, parameters hold its serialized
 * parameters. A dateCompleted above 0 marks it done; nextRetryAttempt holds back a failed item
 * until that time.
 */
public interface ReliableDeliveryWork {

    String getUniqueKey();

    void setUniqueKey(String uniqueKey);

    String getWorkType();

    void setWorkType(String workType);

    long getDateCreated();

    void setDateCreated(long dateCreated);

    long getDateCompleted();

    void setDateCompleted(long dateCompleted);

    byte[] getParameters();

    void setParameters(byte[] parameters);

    int getLastResultCode();

    void setLastResultCode(int lastResultCode);

    int getFailedAttemptCount();

    void setFailedAttemptCount(int failedAttemptCount);

    long getNextRetryAttempt();

    void setNextRetryAttempt(long nextRetryAttempt);

    long getWorkingTimestamp();

    void setWorkingTimestamp(long workingTimestamp);
}
