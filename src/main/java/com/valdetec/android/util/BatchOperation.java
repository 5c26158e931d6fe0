/*
 * Collects ContentProviderOperation objects in insertion order and applies them as a single batch
 * against the contacts authority through the given ContentResolver. Callers add operations, may
 * read size() to learn the index the next operation will take, then call execute(), which empties
 * the list whether or not the batch succeeds.
 */
package com.valdetec.android.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchOperation {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchOperation.class);

    private final ContentResolver resolver;
    /**
     * Package-private and ordered, because each operation's position is the index that later
     * operations use as a back reference.
     */
    ArrayList<ContentProviderOperation> ops;

    public BatchOperation(ContentResolver resolver) {
        this.resolver = resolver;
        ops = new ArrayList<ContentProviderOperation>();
    }

    public int size() {
        return ops.size();
    }

    public void add(ContentProviderOperation operation) {
        ops.add(operation);
    }

    public void execute() {
        // An empty batch returns without calling the provider at all.
        if (ops.size() == 0)
            return;
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (OperationApplicationException e) {
            LOGGER.error("storing contact data failed" +  e);
            // Both checked failures are logged and rethrown unchecked, so callers need no throws
            // clause but still see the cause.
            throw new IllegalStateException("storing contact data failed", e);
        } catch (RemoteException e) {
            LOGGER.error("storing contact data failed" +  e);
            throw new IllegalStateException("storing contact data failed", e);
        } finally {
            // Cleared whether the batch succeeds or fails, so a failed batch is thrown to the
            // caller and dropped, not retried by the next execute().
            ops.clear();
        }
    }
}
