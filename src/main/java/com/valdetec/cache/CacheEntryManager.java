/*
 * Static helpers that store CacheEntry objects through a ContentResolver into the provider's cache
 * table, plus the column and URI definitions in CacheEntries. set decides, from the entry's id and
 * data, whether to insert, update by key, update by id or delete. get looks rows up by key and
 * turns them into entries with ROW_MAPPER. One helper turns an entry into ContentValues for every
 * column except the id.
 */
package com.valdetec.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.RowMapper;
import com.valdetec.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheEntryManager {

	private static final Logger logger = LoggerFactory.getLogger(CacheEntryManager.class);

	public static final String TAG = CacheEntryManager.class.getSimpleName();

	private static final String SELECTION_CACHE_UPDATE = CacheEntries._ID + "= ?";

	private static final String SELECTION_CACHE_DELETE = CursorUtil.getSelection(CacheEntries._ID);

	private static final String SELECTION_CACHE_BY_KEY = CacheEntries.KEY + "= ?";

	private static final String[] PROJECTION_CACHE = CacheEntries.PROJECTION_ARRAY;

	private CacheEntryManager() {
		//
	}

	/**
	 * Logs and returns false for a null entry or an empty key. Otherwise the result is true
	 * whenever the resolver returns any URI.
	 */
	private static boolean insert(ContentResolver resolver, CacheEntry dto) {
		if (dto == null) {
			logger.error("Unable to insert a null cache");
			return false;
		}

		if (StringUtil.isNullOrEmpty(dto.key)) {
			logger.error("Invalid key");
			return false;
		}

		ContentValues values = dtoToContentValues(dto);

		return resolver.insert(CacheEntries.CONTENT_URI, values) != null;
	}

	public static final RowMapper<CacheEntry> ROW_MAPPER = new RowMapper<CacheEntry>() {

		@Override
		public CacheEntry mapRow(Cursor cursor) {
			CacheEntry dto = new CacheEntry();
			// Columns are found by name, so the order of the projection array does not matter.
			dto.id = cursor.getLong(cursor.getColumnIndex(CacheEntries.ID));
			dto.key = cursor.getString(cursor.getColumnIndex(CacheEntries.KEY));
			dto.data = cursor.getBlob(cursor.getColumnIndex(CacheEntries.DATA));
			dto.expires = cursor.getLong(cursor.getColumnIndex(CacheEntries.EXPIRES));
			dto.tag = cursor.getString(cursor.getColumnIndex(CacheEntries.TAG));
			return dto;
		}
	};

	public static CacheEntry get(ContentResolver resolver, String key) {
		// Matches the key exactly; an empty sort order asks for no ordering.
		Cursor cursor = resolver.query(CacheEntries.CONTENT_URI, PROJECTION_CACHE, SELECTION_CACHE_BY_KEY, new String[] {
			key
		}, "");
		return CursorUtil.mapRow(cursor, ROW_MAPPER);
	}

	public static void set(ContentResolver resolver, CacheEntry dto) {
		if (dto == null) {
			logger.error("Unable to update message. Null message");
			return;
		}

		// Entry without a database id
		if (dto.id < 0) {
			// A negative id (the default is -1) means no row id is known, so the key decides. If
			// get finds no row, the entry is inserted; otherwise every row with that key is
			// updated.
			if (null == get(resolver, dto.key)) {
				insert(resolver, dto);
			} else {
				ContentValues values = dtoToContentValues(dto);
				resolver.update(CacheEntries.CONTENT_URI, values, SELECTION_CACHE_BY_KEY, new String[] {
					dto.key
				});
			}
		} else {
			// When the id is known, non-empty data updates that row by id, and null or empty data
			// deletes it instead. For example, id 7 with a zero-length array removes row 7.
			if (dto.data != null && dto.data.length != 0) {
				ContentValues values = dtoToContentValues(dto);
				resolver.update(CacheEntries.CONTENT_URI, values, SELECTION_CACHE_UPDATE, new String[] {
					Long.toString(dto.id)
				});
			} else {
				delete(resolver, dto.id);
			}
		}
	}

	private static boolean delete(ContentResolver resolver, long id) {
		// Returns true only when exactly one row was removed.
		return resolver.delete(CacheEntries.CONTENT_URI, SELECTION_CACHE_DELETE, new String[] {
			Long.toString(id)
		}) == 1;
	}

	private static ContentValues dtoToContentValues(CacheEntry dto) {
		ContentValues values = new ContentValues();
		// The id is never written, so the database assigns it on insert and keeps it on update.
		values.put(CacheEntries.KEY, dto.key);
		values.put(CacheEntries.DATA, dto.data);
		values.put(CacheEntries.EXPIRES, dto.expires);
		values.put(CacheEntries.TAG, dto.tag);
		return values;
	}

	/**
	 * Definitions for the {@link CacheEntries} database.
	 */
	public static final class CacheEntries implements BaseColumns {
		/**
		 * Holds only constants and static helpers and is never instantiated.
		 */
		private CacheEntries() {
		}

		/**
		 * The table
		 */
		public static final String TABLE = "cache";

		/**
		 * The provider authority
		 */
		public static final String AUTHORITY = CacheContentProvider.class.getCanonicalName();

		/**
		 * The content:// style url for the table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

		/**
		 * The MIME type for the table
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zipgroups.cache";

		/**
		 * The primary key | long
		 */
		public static final String ID = _ID;

		/**
		 * Unique key
		 */
		public static final String KEY = "key";

		/**
		 * An optional tag
		 */
		public static final String TAG = "tag";

		/**
		 * The data in blob format
		 */
		public static final String DATA = "data";
		
		/**
		 * Expiry value stored for the row; the table gives it -1 when a row omits it.
		 */
		public static final String EXPIRES = "expires";

		/**
		 * A projection map used to select columns from the database
		 */
		public static final Map<String, String> PROJECTION_MAP = getProjectionMap();
		/**
		 * Must stay below PROJECTION_MAP. Static fields initialize in order of declaration, and
		 * getProjectionArray reads PROJECTION_MAP, which would still be null above this line.
		 */
		public static final String[] PROJECTION_ARRAY = getProjectionArray();

		/**
		 * Each column maps to itself, so the query builder accepts exactly these five names
		 * unchanged.
		 */
		public static Map<String, String> getProjectionMap() {
			Map<String, String> dic = new HashMap<String, String>();
			dic.put(ID, ID);
			dic.put(KEY, KEY);
			dic.put(DATA, DATA);
			dic.put(EXPIRES, EXPIRES);
			dic.put(TAG, TAG);
			return dic;
		}

		public static String[] getProjectionArray() {
			// The order follows HashMap value iteration, not the order of declaration; ROW_MAPPER
			// reads by name, so it does not depend on it.
			return PROJECTION_MAP.values().toArray(new String[PROJECTION_MAP.values().size()]);
		}
	}
}
