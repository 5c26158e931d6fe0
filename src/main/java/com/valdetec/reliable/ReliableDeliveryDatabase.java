package com.valdetec.reliable;

import java.util.List;
import java.util.Set;

/**
 * Storage of the work queue used by ReliableDeliveryService.
 */
public interface ReliableDeliveryDatabase {

    /**
     * Stores a new item and returns its unique key.
     */
    String enqueue(String method, byte[] params);

    ReliableDeliveryWork getByUniqueKey(String key);

    /**
     * Items not completed whose retry time has come. ignoredKeys are the items the caller is
     * already working on.
     */
    List<ReliableDeliveryWork> getIncompleteWork(Set<String> ignoredKeys);

    void update(ReliableDeliveryWork item);

    /**
     * Removes old completed items.
     */
    void runDatabaseCleanOperation();
}
