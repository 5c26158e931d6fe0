/*
 * Base SQLite open helper that leaves schema creation to subclasses through createTables and
 * createIndexes. On first creation it builds the tables and then the indexes. When the stored
 * version differs from the requested one, in either direction, it drops the tables and indexes
 * held in the tables and indexes collections and rebuilds the schema, discarding all stored rows.
 * The constructor's version, 1 when omitted, is kept so onCreate can pass it to createTables.
 */
package com.valdetec.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdetec.util.CollectionUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseHelper.class);
    private static final int DEFAULT_VERSION = 1;
    protected Collection<String> indexes;
    protected Collection<String> tables;
    private int version;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.version = version;
    }

    public DatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public DatabaseHelper(Context context, String name) {
        this(context, name, null, DEFAULT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            createTables(db, version);
            // The returned index names are kept so that a later upgrade or downgrade can drop
            // them.
            indexes = createIndexes(db);
        } catch (SQLiteException ex) {
            // The error is logged and rethrown so the partly created schema is not kept.
            LOGGER.error("Error creating database", ex);
            throw ex;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the requested version is higher, so this
        // check repeats that rule.
        if (oldVersion < newVersion) {
            LOGGER.warn("Upgrading database from version " + oldVersion + " to " + newVersion + ". This will destroy all old data");

            dropTables(db);
            createTables(db, newVersion);
            createIndexes(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            LOGGER.warn("Downgrading database from version " + oldVersion + " to " + newVersion + ". This will destroy all old data");

            dropTables(db);
            createTables(db, newVersion);
            createIndexes(db);
        }

    }

    protected void dropTables(SQLiteDatabase db) {
        // Tables go first, then indexes; IF EXISTS means a name already absent from the database
        // is skipped rather than raising an error.
        if (CollectionUtil.exists(tables)) {
            for (String table : tables) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
        }

        if (CollectionUtil.exists(indexes)) {
            for (String index : indexes) {
                db.execSQL("DROP INDEX IF EXISTS " + index);
            }
        }
    }

    protected abstract Collection<String> createTables(SQLiteDatabase db, int version);

    protected abstract Collection<String> createIndexes(SQLiteDatabase db);

}
