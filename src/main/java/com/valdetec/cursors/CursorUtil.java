/*
 * Static helpers that get Android cursors, either straight from a ContentResolver or lazily
 * through a provider, and turn them into one mapped object or a list through a RowMapper. The
 * query and mapping overloads unwrap a prepared query into its provider and mapper, or resolve a
 * Context to its ContentResolver, and each ends in mapRow(Cursor, ...) or mapList(Cursor, ...).
 * Those two close the cursor on every path. A null or empty cursor yields null, not an empty list.
 * The remaining helpers build AND-joined selection strings, count rows, and write cursor rows or
 * long strings to the debug log in 140-character chunks.
 */
package com.valdetec.cursors;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.util.AndroidCollectionUtil;

import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CursorUtil {

    private static final Logger logger = LoggerFactory.getLogger(CursorUtil.class);

    /**
     * Joins the columns with " AND " and appends "=?" to any column that has no "=" of its own, so
     * ("a", "b=1") gives "a=? AND b=1". With no columns, size is -1, the loop never runs, and the
     * result is "".
     */
    public static String getSelection(String... columns) {
        StringBuilder sb = new StringBuilder();

        int size = columns.length - 1;

        // the construction here is: KEY1=? AND KEY2=? AND KEY3=?

        int index = 0;

        for (String column : columns) {

            sb.append(column);

            if (!column.contains("=")) {
                sb.append("=?");
            }
            // Comparing against the last index keeps a trailing " AND " off the final column.
            if (index != size) {
                sb.append(" AND ");
            }

            index++;
        }

        return sb.toString();
    }

    public static <T> T queryForRow(ContentResolver resolver, PreparedQuery<T> query) {
        return mapRow(resolver, query.getCursorProvider(), query.getRowMapper());
    }

    public static <T> T queryForRow(Context context, PreparedQuery<T> query) {
        return queryForRow(context.getContentResolver(), query);
    }

    public static <T> List<T> queryForList(ContentResolver resolver, PreparedQuery<T> query) {
        return mapList(resolver, query.getCursorProvider(), query.getRowMapper());
    }

    public static <T> List<T> queryForList(Context context, PreparedQuery<T> query) {
        // A null Context gives null here instead of a call on a null reference.
        if (context == null) {
            return null;
        }

        return queryForList(context.getContentResolver(), query);
    }

    /**
     * getCount() of zero or less counts as empty, the same as a null cursor.
     */
    public static boolean isNullOrEmpty(Cursor cursor) {
        if (cursor == null) {
            return true;
        }

        return cursor.getCount() <= 0;
    }

    /**
     * Maps only the first row and ignores any further rows. The cursor is closed before returning,
     * so the caller must not use it afterwards.
     */
    public static <T> T mapRow(Cursor cursor, RowMapper<T> rowMapper) {
        if (isNullOrEmpty(cursor)) {
            closeCursor(cursor);
            return null;
        }

        try {
            // A fresh cursor sits before the first row, so this step moves it onto row one before
            // mapping.
            if (!cursor.moveToNext()) {
                return null;
            }

            return rowMapper.mapRow(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    public static <T> T mapRow(Context context, CursorProvider cursorProvider, RowMapper<T> rowMapper) {
        if (context == null) {
            return null;
        }

        return mapRow(context.getContentResolver(), cursorProvider, rowMapper);
    }

    /**
     * The provider is only asked for its cursor here, so no query runs until mapping is requested.
     * A null provider gives null.
     */
    public static <T> T mapRow(ContentResolver resolver, CursorProvider cursorProvider, RowMapper<T> rowMapper) {
        if (cursorProvider == null) {
            return null;
        }

        return mapRow(cursorProvider.getCursor(resolver), rowMapper);
    }

    /**
     * Closes the cursor even when it has rows, so it cannot be read after counting. A null cursor
     * gives 0.
     */
    public static int getCount(Cursor cursor) {
        try {
            if (isNullOrEmpty(cursor)) {
                return 0;
            }

            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String... selectionArgs) {
        return query(context.getContentResolver(), uri, projection, selection, selectionArgs);
    }

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection, String... selectionArgs) {
        if (resolver == null) {
            return null;
        }

        // Passes a null sort order, so the rows come back in the content provider's default order.
        return resolver.query(uri, projection, selection, selectionArgs, null);
    }

    public static <T> List<T> mapList(Context context, CursorProvider cursorProvider, RowMapper<T> rowMapper) {
        return mapList(context.getContentResolver(), cursorProvider, rowMapper);
    }

    public static <T> List<T> mapList(ContentResolver resolver, CursorProvider cursorProvider, RowMapper<T> rowMapper) {
        if (cursorProvider == null) {
            return null;
        }

        return mapList(cursorProvider.getCursor(resolver), rowMapper);
    }

    /**
     * Closing is skipped when the cursor is null or already closed, so calling this twice is
     * harmless.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        if (cursor.isClosed()) {
            return;
        }

        cursor.close();
    }

    /**
     * Walks every row from the cursor's current position and closes the cursor in the finally
     * block, even if the mapper throws.
     */
    public static <T> List<T> mapList(Cursor cursor, RowMapper<T> rowMapper) {
        if (isNullOrEmpty(cursor)) {
            closeCursor(cursor);
            return null;
        }

        List<T> result = null;

        try {
            while (cursor.moveToNext()) {
                T row = rowMapper.mapRow(cursor);

                // Rows the mapper maps to null are dropped. The list is only created on the first
                // non-null row, so if every row maps to null the result is null, not an empty
                // list.
                if (row != null) {
                    if (result == null) {
                        result = new Vector<T>();
                    }

                    result.add(row);
                }
            }

        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Reads rows from the cursor's current position to the end and leaves the cursor open and
     * exhausted.
     */
    public static void dumpCursorToLog(String tag, Cursor cursor) {
        while (cursor.moveToNext()) {
            String string = cursorToString(cursor);

            String tabbedString = "";
            int lineNumber = 1;

            // Splits each row's text into 140-character pieces and indents every piece after the
            // first by three spaces. A 300-character row logs 140, then "   " plus 140, then "   "
            // plus 20 characters.
            while (string.length() > 140) {
                tabbedString = "";
                if (lineNumber > 1) {
                    tabbedString = "   ";
                }

                logger.debug(tabbedString + string.substring(0, 140));

                string = string.substring(140);

                lineNumber++;
            }

            tabbedString = "";

            if (lineNumber > 1) {
                tabbedString = "   ";
            }

            logger.debug(tabbedString + string);
        }
    }

    public static String cursorToString(Cursor cursor) {
        String result = "";
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Builds "name:value, " for each column. Values are read with getString.
            result = result + cursor.getColumnName(i) + ":" + cursor.getString(i) + ", ";
        }

        // Cuts off the trailing ", " left by the last column.
        return result.substring(0, result.length() - 2);
    }

    public static void dumpStringToLog(String string) {
        String tabbedString;
        int lineNumber;
        tabbedString = "";
        lineNumber = 1;

        // The check is strictly greater than 140, so a string of exactly 140 characters is logged
        // as one unindented line.
        while (string.length() > 140) {
            tabbedString = "";
            if (lineNumber > 1) {
                tabbedString = "   ";
            }

            logger.debug(tabbedString + string.substring(0, 140));

            string = string.substring(140);

            lineNumber++;
        }

        tabbedString = "";

        if (lineNumber > 1) {
            tabbedString = "   ";
        }

        logger.debug(tabbedString + string);
    }

    public static List<?> mapList(ContentResolver resolver, ParameterizedPreparedQuery<?> query, String selection, List<String> selectionArgs) {
        // Turns the argument list into an array and hands it to the varargs overload below.
        return mapList(resolver, query, selection, AndroidCollectionUtil.toStringArray(selectionArgs));
    }

    public static <T> T mapRow(ContentResolver resolver, ParameterizedPreparedQuery<T> query, String selection, List<String> selectionArgs) {
        return mapRow(resolver, query, selection, AndroidCollectionUtil.toStringArray(selectionArgs));
    }

    public static <T> List<T> mapList(ContentResolver resolver, ParameterizedPreparedQuery<T> query, String selection, String... selectionArgs) {
        // The selection and its arguments reach the provider only at call time, so one prepared
        // query can be reused with different filters.
        return mapList(query.getCursorProvider().getCursor(resolver, selection, selectionArgs), query.getRowMapper());
    }

    public static <T> T mapRow(ContentResolver resolver, ParameterizedPreparedQuery<T> query, String selection, String... selectionArgs) {
        return mapRow(query.getCursorProvider().getCursor(resolver, selection, selectionArgs), query.getRowMapper());
    }
}
