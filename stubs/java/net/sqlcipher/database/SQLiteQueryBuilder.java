/*
 * Stand-in for SQLCipher for Android's SQLiteQueryBuilder (see SQLiteDatabase in this folder):
 * builds and runs the query with Android's own SQLiteQueryBuilder.
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder, String limit) {
        return builder.query(db.getAndroidDatabase(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
