/*
 * Base for content providers whose storage is a DatabaseHelper supplied by subclasses through
 * createDatabaseHelper; onCreate builds it and getDbHelper builds it on demand when absent. The
 * insert helper writes a row, notifies observers of the row URI and returns that URI with the new
 * row id appended.
 */
package com.valdetec.android.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.SQLException;
import android.net.Uri;

public abstract class ContentProviderBase extends ContentProvider {

    DatabaseHelper dbHelper;

    protected DatabaseHelper getDbHelper() {
        if (dbHelper != null) {
            return dbHelper;
        }

        dbHelper = createDatabaseHelper();
        return dbHelper;
    }

    // subclasses supply the helper used for database access
    protected abstract DatabaseHelper createDatabaseHelper();

    @Override
    public boolean onCreate() {
        dbHelper = createDatabaseHelper();
        return dbHelper != null;
    }

    protected Uri insert(Uri contentUri, String tableName, ContentValues contentValues) {
        long rowId = dbHelper.getWritableDatabase().insert(tableName, null, contentValues);
        // SQLiteDatabase.insert returns -1 on failure, so a non-positive id becomes an
        // SQLException.
        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into: " + contentUri);
        }

        Uri resultUri = ContentUris.withAppendedId(contentUri, rowId);
        getContext().getContentResolver().notifyChange(resultUri, null, false);
        return resultUri;
    }

}
