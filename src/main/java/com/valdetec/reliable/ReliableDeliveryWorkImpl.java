package com.valdetec.reliable;

import java.util.UUID;

/**
 * Defaults for new work items.
 */
public class ReliableDeliveryWorkImpl {

    private ReliableDeliveryWorkImpl() {
    }

    /**
     * A new random unique key, created now, not completed, no attempts yet and due at once.
     */
    public static void initializeToDefaults(ReliableDeliveryWork work, String workType, byte[] parameters) {
        work.setUniqueKey(UUID.randomUUID().toString());
        work.setWorkType(workType);
        work.setParameters(parameters);
        work.setDateCreated(System.currentTimeMillis());
        work.setDateCompleted(0);
        work.setLastResultCode(0);
        work.setFailedAttemptCount(0);
        work.setNextRetryAttempt(0);
        work.setWorkingTimestamp(0);
    }
}
