/*
 * Wraps the base table operations in a fair read-write lock. Inserts, updates, saves and bulk
 * inserts take the write lock and so run one at a time. Paged and unpaged lists take the read lock
 * and may overlap with each other. The lock belongs to each controller instance, so two instances
 * do not block each other.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.Context;

import com.valdetec.util.CollectionUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractSynchronizedLocalController<T> extends AbstractLocalController<T> {

    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order, so a steady stream of
     * readers cannot starve a writer.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);


    public AbstractSynchronizedLocalController(Context context) {
        super(context);
    }

    /**
     * Inserts a row in the db
     */
    public long insert(T row) {
        // The null check runs before locking, so a null row returns 0 without waiting on the lock.
        if (row == null) return 0;
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            return super.insert(row);
        } finally {
            writeLock.unlock();
        }
    }

    int update(T t, String whereClause, String[] selectionArgs) {
        if (t == null) return 0;
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            return super.update(t, whereClause, selectionArgs);
        } finally {
            writeLock.unlock();
        }
    }

    int save(T t, String where, String[] selectionArgs) {
        if (t == null) return 0;
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // super.save calls the overridden update and insert, which take the write lock again;
            // this works because ReentrantReadWriteLock lets the holding thread reacquire it.
            return super.save(t, where, selectionArgs);
        } finally {
            writeLock.unlock();
        }
    }

// ------------------------------------------ Bulk operations -------------------------------------

    public void bulkInsert(Collection<T> rows) {
        if (CollectionUtil.isNullOrEmpty(rows)) return;
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            super.bulkInsert(rows);
        } finally {
            writeLock.unlock();
        }
    }

// ------------------------------------------ Selection operations --------------------------------

    List<T> list(String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
        // The base three-argument list calls this overload, so both list forms run under the read
        // lock.
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return super.list(selection, selectionArgs, sortOrder, offset, limit);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Exposed so callers can hold the lock across several calls, such as a read followed by a
     * write.
     */
    public ReadWriteLock getLock() {
        return lock;
    }
}
