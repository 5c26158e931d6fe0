/*
 * Generic base for table access through the app's content provider. Subclasses supply a row
 * mapper, which turns an entity into ContentValues and cursor rows into entities, and the table
 * info used to build the provider URI. Insert, update, delete, save and bulk insert go through the
 * ContentResolver. list queries the table with an optional sort, offset and limit. The offset and
 * limit are appended to the sort order string because the query call has no separate limit
 * argument.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.util.DatabaseUtil;
import com.valdetec.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

abstract class AbstractLocalController<T> {

    private final Context context;

    public AbstractLocalController(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    /**
     * Inserts a row in the db
     */
    public long insert(T row) {
        // Returns 0 for a null row, -1 when the provider returns no URI, otherwise the row id
        // parsed from the end of the returned URI.
        if (row == null) return 0;
        Uri resultUri = getContext().getContentResolver().insert(DataProvider.UriForTable(getDbInfo().getDbTableName()), getRowMapper().valuesFromRow(row));
        return resultUri != null ? ContentUris.parseId(resultUri) : -1;
    }

    int update(T t, String whereClause, String[] selectionArgs) {
        if (t == null) return 0;
        return getContext().getContentResolver().update(DataProvider.UriForTable(getDbInfo().getDbTableName()), getRowMapper().valuesFromRow(t), whereClause, selectionArgs);
    }

    int delete(String whereClause, String[] selectionArgs) {
        return getContext().getContentResolver().delete(DataProvider.UriForTable(getDbInfo().getDbTableName()), whereClause, selectionArgs);
    }

    /**
     * Upsert: tries an update with the given where clause first; if 0 rows match, inserts and
     * reports 1 on success or 0 when insert gave 0 or -1. Otherwise returns the number of rows
     * updated.
     */
    int save(T t, String where, String[] selectionArgs) {
        if (t == null) return 0;
        int updatedItems = update(t, where, selectionArgs);
        if (updatedItems == 0) {
            return insert(t) <= 0 ? 0 : 1;
        }
        return updatedItems;
    }

// ------------------------------------------ Bulk operations -------------------------------------

    public void bulkInsert(Collection<T> rows) {
        if (CollectionUtil.isNullOrEmpty(rows)) return;
        // The array is sized from the collection up front, with the mapper filling one slot per
        // row in iteration order.
        final ContentValues[] valuesArray = new ContentValues[rows.size()];
        final int[] i = {0};
        for (T row : rows) {
            valuesArray[i[0]] = getRowMapper().valuesFromRow(row);
            i[0]++;
        }
        // Sends all rows in one provider call rather than one insert per row.
        getContext().getContentResolver().bulkInsert(DataProvider.UriForTable(getDbInfo().getDbTableName()), valuesArray);
    }

// ------------------------------------------ Selection operations --------------------------------

    List<T> list(String selection, String[] selectionArgs, String sortOrder) {
        // -1 for offset and limit means no LIMIT clause is added.
        return list(selection, selectionArgs, sortOrder, -1, -1);
    }

    List<T> list(String selection, String[] selectionArgs, String sortOrder, int offset, int limit) {
        Cursor cursor = getContext().getContentResolver().query(DataProvider.UriForTable(getDbInfo().getDbTableName()), null, selection, selectionArgs, getSort(sortOrder, offset, limit));
        // An empty cursor is closed here and an empty, mutable list is returned, so callers never
        // get null on the no-match path.
        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }
        return CursorUtil.mapList(cursor, getRowMapper());
    }

    /**
     * Example: sortOrder "name", offset 0, limit 20 gives "name LIMIT 0, 20". With no sortOrder it
     * gives " _id  LIMIT 0, 20", because a LIMIT needs an ORDER BY to precede it. With no limit it
     * returns sortOrder as is, or null.
     */
    private String getSort(String sortOrder, int offset, int limit) {
        String sort = null;
        String limitString = getLimit(offset, limit);
        if (StringUtils.isNotBlank(sortOrder)) {
            sort = StringUtils.isNotBlank(limitString) ? sortOrder + limitString : sortOrder;
        } else {
            if (StringUtils.isNotBlank(limitString)) sort = " _id " + limitString;
        }
        return sort;
    }

    private String getLimit(int offset, int limit) {
        String limitString = null;
        // Both parts are required: offset must be 0 or more and limit above 0; otherwise null is
        // returned and no LIMIT is added.
        if (offset > -1 && limit > 0) {
            limitString = " LIMIT " + offset + ", " + limit;
        }
        return limitString;
    }

// ------------------------------------------ Abstracts -------------------------------------------

    abstract DataRowMapper.RowMapperSerializer<T> getRowMapper();
    abstract DatabaseUtil.DbInfo getDbInfo();


}
