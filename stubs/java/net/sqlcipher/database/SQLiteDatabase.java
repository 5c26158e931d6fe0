/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose served AAR
 * carries its native library only for Android devices, so it cannot load on the JVM under
 * Robolectric. It keeps the members the app calls and delegates to Android's own
 * android.database.sqlite, which Robolectric runs. It does not encrypt: a database is tied to its
 * key through a marker derived from the key and kept in the file's application_id header field
 * (0 for the empty key, i.e. a plain database). Opening with another key fails as SQLCipher does;
 * "PRAGMA rekey" re-marks the file; "ATTACH ... KEY" and sqlcipher_export copy schema and rows into
 * an attached database marked with its key.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;

    private static final Pattern ATTACH = Pattern.compile(
            "\\s*ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'((?:[^']|'')*)'\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EXPORT = Pattern.compile(
            "\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern REKEY = Pattern.compile(
            "\\s*PRAGMA\\s+rekey\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Never used by the app (it always passes null); kept for the signatures. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; this stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                flags | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            checkKey(db, "main", password);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return new SQLiteDatabase(db);
    }

    /** 0 for the empty key (a plain database), else a value derived from the key. */
    private static int marker(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        int hash = key.hashCode();
        return hash == 0 ? 1 : hash;
    }

    /**
     * Accepts the key when it matches the file's marker; an empty file takes the key it is first
     * opened with, as a new SQLCipher database does.
     */
    private static void checkKey(android.database.sqlite.SQLiteDatabase db, String schema, String key) {
        int stored = (int) longForQuery(db, "PRAGMA " + schema + ".application_id");
        int wanted = marker(key);
        if (stored == wanted) {
            return;
        }
        boolean empty = stored == 0
                && longForQuery(db, "PRAGMA " + schema + ".user_version") == 0
                && longForQuery(db, "SELECT count(*) FROM " + schema + ".sqlite_master") == 0;
        if (!empty || db.isReadOnly()) {
            throw new SQLiteException("file is not a database");
        }
        db.execSQL("PRAGMA " + schema + ".application_id = " + wanted);
    }

    private static long longForQuery(android.database.sqlite.SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static String unquote(String value) {
        return value.replace("''", "'");
    }

    /**
     * Runs SQLCipher's own statements (ATTACH ... KEY, sqlcipher_export, PRAGMA rekey); anything
     * else goes to SQLite as it is.
     */
    public void rawExecSQL(String sql) {
        Matcher m;
        if ((m = ATTACH.matcher(sql)).matches()) {
            db.execSQL("ATTACH DATABASE ? AS " + m.group(2), new Object[]{unquote(m.group(1))});
            try {
                checkKey(db, m.group(2), unquote(m.group(3)));
            } catch (RuntimeException e) {
                db.execSQL("DETACH DATABASE " + m.group(2));
                throw e;
            }
        } else if ((m = EXPORT.matcher(sql)).matches()) {
            export(m.group(1));
        } else if ((m = REKEY.matcher(sql)).matches()) {
            db.execSQL("PRAGMA main.application_id = " + marker(unquote(m.group(1))));
        } else {
            db.execSQL(sql);
        }
    }

    /**
     * Copies every table with its rows, then indexes, triggers and views, from main into the
     * attached schema. Like sqlcipher_export it leaves user_version alone.
     */
    private void export(String target) {
        List<String[]> objects = new ArrayList<String[]>();
        Cursor cursor = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND name NOT LIKE 'sqlite_%' ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END", null);
        try {
            while (cursor.moveToNext()) {
                objects.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            cursor.close();
        }
        db.beginTransaction();
        try {
            for (String[] object : objects) {
                if (!"table".equals(object[0])) {
                    continue;
                }
                db.execSQL(qualify(object[2], target));
                db.execSQL("INSERT INTO " + target + ".\"" + object[1] + "\" SELECT * FROM main.\"" + object[1] + "\"");
            }
            if (longForQuery(db, "SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'") > 0) {
                db.execSQL("DELETE FROM " + target + ".sqlite_sequence");
                db.execSQL("INSERT INTO " + target + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            for (String[] object : objects) {
                if (!"table".equals(object[0])) {
                    db.execSQL(qualify(object[2], target));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** "CREATE [UNIQUE] KIND name ..." becomes "CREATE [UNIQUE] KIND target.name ...". */
    private static String qualify(String createSql, String target) {
        Matcher m = Pattern.compile("^\\s*CREATE\\s+(?:UNIQUE\\s+)?\\w+\\s+", Pattern.CASE_INSENSITIVE).matcher(createSql);
        if (!m.find()) {
            throw new SQLiteException("Cannot export: " + createSql);
        }
        return createSql.substring(0, m.end()) + target + "." + createSql.substring(m.end());
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return db;
    }
}
