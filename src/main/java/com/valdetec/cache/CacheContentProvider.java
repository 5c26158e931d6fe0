/*
 * Serves one SQLite table of cache rows through content URIs, using the nested helper to create
 * the database. query, insert, update, delete and getType first match the URI against the single
 * registered path and throw IllegalArgumentException for anything else. Writes then notify
 * observers of the URI, which refreshes cursors that query registered on it. When the version
 * changes, the helper drops the table and recreates it, so every cached row is lost.
 */
package com.valdetec.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.valdetec.cache.CacheEntryManager.CacheEntries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider for cache entries
 * 
 * 
 */
public class CacheContentProvider extends ContentProvider {

	public static final int DB_VERSION = 1;

	/**
	 * The version is part of the file name, so raising DB_VERSION to 2 opens a new file,
	 * cache_2.db, and onCreate runs on that file instead of onUpgrade running on the old one.
	 */
	public static final String DB_NAME = "cache_" + DB_VERSION + ".db";

	private static final Logger logger = LoggerFactory.getLogger(CacheContentProvider.class);

	/**
	 * The help provide object
	 */
	DatabaseHelper dbHelper;

	/**
	 * true if already initialized
	 */
	static boolean init = false;

	static final UriMatcher URI_MATCHER;

	/**
	 * A group of {@link CacheEntry}s
	 */
	static final int CACHES = 4;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// Only the table path "cache" under the authority maps to CACHES. A row URI such as one
		// ending in "cache/5" gets NO_MATCH, and every operation rejects it.
		URI_MATCHER.addURI(CacheEntries.AUTHORITY, "cache", CACHES);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return dbHelper != null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (URI_MATCHER.match(uri)) {
		case CACHES:
			// Selection and arguments pass straight to SQLite, so a null selection deletes every
			// row.
			count = db.delete(CacheEntries.TABLE, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notify change observers
		getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case CACHES:
			return CacheEntries.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Validate the requested uri
		if (URI_MATCHER.match(uri) != CACHES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Works on a copy and turns a null map into an empty one. An empty map then inserts a row
		// with a NULL key, because the key column is passed below as the null-column hack.
		ContentValues values_ = values != null ? new ContentValues(values) : new ContentValues();

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long rowId = db.insert(CacheEntries.TABLE, CacheEntries.KEY, values_);

		// db.insert returns -1 on failure. On success the result is the table URI with the row id
		// appended, for example id 7 gives ".../cache/7". On failure the request URI comes back
		// unchanged and no change is signalled.
		if (rowId > 0) {
			uri = ContentUris.withAppendedId(CacheEntries.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(uri, null, false);
			return uri;
		}

		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (URI_MATCHER.match(uri)) {
		case CACHES:
			qb.setTables(CacheEntries.TABLE);
			// Only the five mapped column names are accepted; the builder rejects any other
			// projection column.
			qb.setProjectionMap(CacheEntries.PROJECTION_MAP);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (URI_MATCHER.match(uri)) {
		case CACHES:
			// Unlike insert, the values go to SQLite as given, with no copy or null check.
			count = db.update(CacheEntries.TABLE, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notify change observers
		getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}

	/**
	 * Opens the versioned database file and creates or rebuilds the cache table in it.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (init)
				return;

			try {
				createCachesTable(db);
			} catch (SQLiteException e1) {
				logger.error("Error creating database", e1);
				// Rethrown after logging, so opening the database fails instead of leaving it
				// without the table.
				throw e1;
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			logger.warn("Upgrading database from version " + oldVersion + " to " + newVersion + ". This will destroy " + "all old data");
			upgradeCacheTable(db, oldVersion, newVersion);
			// An upgrade drops the table and then recreates it empty.
			onCreate(db);
		}

		private void createCachesTable(SQLiteDatabase db) {
			// Columns are _id (autoincrement), key, data as a BLOB, expires (default -1) and tag.
			// IF NOT EXISTS makes a repeated run harmless.
			String s = "CREATE TABLE IF NOT EXISTS "
					+ CacheEntries.TABLE + " ("
					+ CacheEntries._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ CacheEntries.KEY + " VARCHAR(255),"
					+ CacheEntries.DATA + " BLOB,"
					+ CacheEntries.EXPIRES  + " LONG DEFAULT -1,"
					+ CacheEntries.TAG + " VARCHAR(255)"
					+ ");";

			db.execSQL(s);
		}

		private void upgradeCacheTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + CacheEntries.TABLE);
		}

	}

}
