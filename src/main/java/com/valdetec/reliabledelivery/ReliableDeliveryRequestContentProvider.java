/*
 * Serves the reliable delivery table through the content provider interface, using the matcher and
 * database helper inherited from the base class. Each method matches the URI first and rejects
 * anything unrecognised with IllegalArgumentException. Only the table URI supports insert, update
 * and delete, while query also accepts the count URI. Writes notify observers through the content
 * resolver, and query cursors are registered on their URI so they hear those changes.
 */
package com.valdetec.reliabledelivery;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * This content provider is for consumers to build upon
 */
public class ReliableDeliveryRequestContentProvider extends ReliableDeliveryRequestContentProviderBase {

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case RELIABLE_DELIVERY_REQUEST:
                // A null where clause deletes every row, and count is the number of rows removed.
                count = db.delete(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The notification goes out even when count is zero, and it uses the caller's URI rather
        // than one URI per row.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case RELIABLE_DELIVERY_REQUEST:
                return ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (URI_MATCHER.match(uri) != RELIABLE_DELIVERY_REQUEST) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Copying keeps the caller's ContentValues unchanged, and a null argument becomes an empty
        // set.
        ContentValues values = (initialValues != null) ? new ContentValues(initialValues) : new ContentValues();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // TYPE is the null-column hack, so empty values still form a valid INSERT that sets only
        // that column to NULL. A row without strategy breaks its NOT NULL constraint, and
        // db.insert then returns -1.
        long rowId = db.insert(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE,
                ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TYPE, values);
        // AUTOINCREMENT ids start at 1, so any value that is not positive means the insert failed.
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(newUri, null, false);
            return newUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
            case RELIABLE_DELIVERY_REQUEST:
                queryBuilder.setTables(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE);
                // With the map set, a null projection selects every mapped column, and requested
                // names are translated through the map.
                queryBuilder.setProjectionMap(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.PROJECTION_MAP);
                break;
            // The count URI needs no builder setup because it is answered by the raw query below.
            case ReliableDeliveryRequestContentProviderBase.COUNT_BY:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c;
        if (URI_MATCHER.match(uri) == ReliableDeliveryRequestContentProviderBase.COUNT_BY) {
            // Both projection[0] and where are pasted into the SQL text, so callers must pass a
            // non-null projection and a where clause. For example, projection {"_id"} with where
            // "strategy = ?" gives SELECT COUNT(_id) FROM reliable_delivery_request WHERE strategy
            // = ?.
            c = db.rawQuery(
                    "SELECT COUNT(" +
                            projection[0] +
                            ") FROM " +
                            ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE +
                            " WHERE " +
                            where, whereArgs);
        } else {
            c = queryBuilder.query(db, projection, where, whereArgs, null, null, sortOrder);
        }
        if (c != null) {
            // Registering the URI lets this cursor's observers hear the notifyChange calls made by
            // insert, update and delete.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case RELIABLE_DELIVERY_REQUEST:
                // As in delete, a null where clause updates every row, and count is the number of
                // rows changed.
                count = db.update(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null, false);

        return count;
    }
}
