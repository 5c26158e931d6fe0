/*
 * Serves the app's SQLCipher-encrypted database through Android's ContentProvider interface, with
 * one URI per table under a single authority. A static UriMatcher maps each URI to a code, and
 * that code drives three lookups: the table name, the per-table column name, and extra WHERE
 * clauses for id- or uuid-suffixed URIs plus a row limit for limit URIs. onCreate must run first,
 * because it loads the native library, reconciles the on-disk database's password and creates the
 * DbSchema that every other method opens with the same passphrase. Writes notify observers of the
 * request URI, and queries register that URI for change notification.
 */
package com.valdetec.texter.components.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.Line;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.Operator;
import com.valdetec.texter.dto.ReliableDeliveryWorkDto;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.dto.User;
import com.valdetec.texter.framework.AndroidTexterApplication;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.DatabaseUtil;
import com.valdetec.util.CollectionUtil;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class DataProvider extends ContentProvider {

	// content provider authority, built from this class name and the application suffix
	public static String AUTHORITY = DataProvider.class.getName() + "." + AndroidTexterApplication.SUFFIX;

    public static Uri UriForTable(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + tableName);
    }

	/**
	 * Set in onCreate and read by every CRUD method, so none of them may run before onCreate.
	 */
	private DbSchema schema;
    /**
     * Filled once in the static block below. An unregistered URI makes match return NO_MATCH (-1),
     * which the lookup switches turn into an IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Decrypted once when the class loads and passed to every getReadableDatabase and
     * getWritableDatabase call.
     */
    private static String PASSPHRASE = Cryptographer.getInstance().staticDecrypt("15_e75bSL9eT92aiMO34ARbsg==");



	/**
	 * Codes returned by sUriMatcher; this class only compares them in switches, so only their
	 * distinctness matters.
	 */
	public static class UriMatch {
		static final int MESSAGES = 3;
		static final int MESSAGE_ID = 4;
		static final int MESSAGE_UUID = 5;
		static final int MESSAGE_LIMIT = 18;
		static final int CONTACTS = 9;
		static final int CONTACT_ID = 10;
		static final int USERS = 12;
		static final int USER_ID = 13;
        static final int CONVERSATIONS = 16;
        static final int CONVERSATION_ID = 17;
		static final int MESSAGE_ATTACHMENT = 21;
		static final int RELIABLE_DELIVERY = 22;
		static final int OPERATOR = 44;
		static final int ACCOUNT = 45;
		static final int TYPING_SIGNAL = 46;
		static final int LINES = 47;
		static final int SCHEDULED_MESSAGES = 49;

	}
	static {
		// In UriMatcher patterns "#" matches a digit segment, so "<table>/42" yields MESSAGE_ID
		// and "<table>/limit/50" yields MESSAGE_LIMIT; the uuid form likewise accepts only a digit
		// string.
		sUriMatcher.addURI(AUTHORITY, Message.db.getDbTableName(), UriMatch.MESSAGES);
		sUriMatcher.addURI(AUTHORITY, Message.db.getDbTableName() + "/#", UriMatch.MESSAGE_ID);
		sUriMatcher.addURI(AUTHORITY, Message.db.getDbTableName()+"/uuid/#", UriMatch.MESSAGE_UUID);
		sUriMatcher.addURI(AUTHORITY, Message.db.getDbTableName()+"/limit/#", UriMatch.MESSAGE_LIMIT);
		sUriMatcher.addURI(AUTHORITY, Contact.db.getDbTableName(), UriMatch.CONTACTS);
		sUriMatcher.addURI(AUTHORITY, Contact.db.getDbTableName() + "/#", UriMatch.CONTACT_ID);
		sUriMatcher.addURI(AUTHORITY, User.db.getDbTableName(), UriMatch.USERS);
		sUriMatcher.addURI(AUTHORITY, User.db.getDbTableName() + "/#", UriMatch.USER_ID);
		sUriMatcher.addURI(AUTHORITY, Conversation.db.getDbTableName(), UriMatch.CONVERSATIONS);
        sUriMatcher.addURI(AUTHORITY, Conversation.db.getDbTableName() + "/#", UriMatch.CONVERSATION_ID);
		sUriMatcher.addURI(AUTHORITY, MessageAttachment.db.getDbTableName(), UriMatch.MESSAGE_ATTACHMENT);
		sUriMatcher.addURI(AUTHORITY, ReliableDeliveryWorkDto.db.getDbTableName(), UriMatch.RELIABLE_DELIVERY);

		sUriMatcher.addURI(AUTHORITY, Operator.db.getDbTableName(), UriMatch.OPERATOR);
		sUriMatcher.addURI(AUTHORITY, Account.db.getDbTableName(), UriMatch.ACCOUNT);
		// The typing-signal table has no DTO mapping here, so it is registered by its literal name
		// and has no id form.
		sUriMatcher.addURI(AUTHORITY, "typing_signal", UriMatch.TYPING_SIGNAL);
		sUriMatcher.addURI(AUTHORITY, Line.db.getDbTableName(), UriMatch.LINES);
		sUriMatcher.addURI(AUTHORITY, ScheduledMessage.db.getDbTableName(), UriMatch.SCHEDULED_MESSAGES);



	}

	/**
	 * Maps every code of a table (collection, id, uuid, limit) to the same table name; an
	 * unregistered URI throws IllegalArgumentException instead of returning null.
	 */
	private static String TableFromUri(Uri uri){
		switch(sUriMatcher.match(uri)) {
			case UriMatch.MESSAGES:
			case UriMatch.MESSAGE_ID:
			case UriMatch.MESSAGE_UUID:
			case UriMatch.MESSAGE_LIMIT:
				return Message.db.getDbTableName();
			case UriMatch.CONTACTS:
			case UriMatch.CONTACT_ID:
				return Contact.db.getDbTableName();
			case UriMatch.USERS:
			case UriMatch.USER_ID:
				return User.db.getDbTableName();
            case UriMatch.CONVERSATIONS:
            case UriMatch.CONVERSATION_ID:
                return Conversation.db.getDbTableName();
			case UriMatch.MESSAGE_ATTACHMENT:
				return MessageAttachment.db.getDbTableName();
			case UriMatch.RELIABLE_DELIVERY:
				return ReliableDeliveryWorkDto.db.getDbTableName();

			case UriMatch.OPERATOR:
				return Operator.db.getDbTableName();
			case UriMatch.ACCOUNT:
				return Account.db.getDbTableName();
			case UriMatch.TYPING_SIGNAL:
				return "typing_signal";
			case UriMatch.LINES:
				return Line.db.getDbTableName();
			case UriMatch.SCHEDULED_MESSAGES:
				return ScheduledMessage.db.getDbTableName();
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Resolves a logical field name to the table's column through its DTO mapping. TYPING_SIGNAL
	 * has no case here and so throws like an unknown URI.
	 */
	private static String FieldNameFromUri(Uri uri, String fieldName){
		switch(sUriMatcher.match(uri)) {
			case UriMatch.MESSAGES:
			case UriMatch.MESSAGE_ID:
			case UriMatch.MESSAGE_UUID:
			case UriMatch.MESSAGE_LIMIT:
				return Message.db.getDbFieldName(fieldName);
			case UriMatch.CONTACTS:
			case UriMatch.CONTACT_ID:
				return Contact.db.getDbFieldName(fieldName);
			case UriMatch.USERS:
			case UriMatch.USER_ID:
				return User.db.getDbFieldName(fieldName);
			case UriMatch.CONVERSATIONS:
			case UriMatch.CONVERSATION_ID:
				return Conversation.db.getDbFieldName(fieldName);
			case UriMatch.MESSAGE_ATTACHMENT:
				return MessageAttachment.db.getDbFieldName(fieldName);
			case UriMatch.RELIABLE_DELIVERY:
				return ReliableDeliveryWorkDto.db.getDbFieldName(fieldName);
			case UriMatch.OPERATOR:
				return Operator.db.getDbFieldName(fieldName);
			case UriMatch.ACCOUNT:
				return Account.db.getDbFieldName(fieldName);
			case UriMatch.LINES:
				return Line.db.getDbFieldName(fieldName);
			case UriMatch.SCHEDULED_MESSAGES:
				return ScheduledMessage.db.getDbFieldName(fieldName);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);

		}
	}

	/**
	 * Adds the key carried in the URI path as an extra WHERE condition; collection, limit and
	 * other URIs leave the selection and args untouched. For example, a contact URI ending in /7
	 * adds "<id column> =?" and inserts "7" at index 0 of the args, ahead of any caller arguments.
	 */
	private static String appendExtraSelectionClauses(Uri uri, String selection, List<String> selectionArgs){
		switch(sUriMatcher.match(uri)) {
			case UriMatch.MESSAGE_ID:
			case UriMatch.CONTACT_ID:
			case UriMatch.USER_ID:
			case UriMatch.CONVERSATION_ID:
				selection = DatabaseUtil.apppendSelection(selection,
                        FieldNameFromUri(uri, "_ID")+" =?");
				selectionArgs.add(0, ContentUris.parseId(uri)+"");
				break;
			// The uuid comes from ContentUris.parseId, which parses the last path segment as a
			// long; it is then turned back into a string.
			case UriMatch.MESSAGE_UUID:
					selection = DatabaseUtil.apppendSelection(selection,
							Message.db.getDbFieldName("UUID")+" =?");
                selectionArgs.add(0, ContentUris.parseId(uri)+"");
            default:
                break;
		}
		return selection;
	}

	/**
	 * Only a URI with a "limit" path segment gets a limit: ".../limit/50" returns "50" as the
	 * LIMIT for query. Any other URI returns null, which means no limit.
	 */
	private static String getLimit(Uri uri) {
		if(CollectionUtil.exists(uri.getPathSegments()) &&
				uri.getPathSegments().contains("limit")){
			return ContentUris.parseId(uri)+"";
		}
		return null;
	}

	@Override
	public boolean onCreate() {
        // The SQLCipher native libraries must be loaded before any encrypted-database call,
        // including the password checks below.
        SQLiteDatabase.loadLibs(getContext());
        if(!DbSchema.deleteIfNotEncrypted(getContext())){ //checks password of database
            // database exists, is it encrypted with the password we want?
            // if not, change the password on the old database
            DbSchema.changePasswordIfOld(getContext());
        }

        this.schema = new DbSchema(getContext());
		// Opens the writable database once at startup, so the passphrase is used before the first
		// request arrives.
		schema.getWritableDatabase(PASSPHRASE);

		// Returning true tells Android the provider loaded.
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Delegates to insert(db, ...) and returns the table's base URI with that id appended. For
		// an existing conversation or contact, the id is the rowid of the updated row. Observers
		// of the request URI are notified, not observers of the returned URI.
		SQLiteDatabase db = schema.getWritableDatabase(PASSPHRASE);

		long id = insert(db, uri, values);

		Uri retval = ContentUris.withAppendedId(UriForTable(TableFromUri(uri)), id);

		getContext().getContentResolver().notifyChange(uri, null);

		return retval;
	}

	/**
	 * Public overload that takes an open database, so bulkInsert can run every row inside its
	 * single transaction.
	 */
	public long insert(SQLiteDatabase db, Uri uri, ContentValues values) {
		// CONFLICT_IGNORE makes a constraint clash return -1 instead of throwing. That sends an
		// existing conversation (matched on "fingerprint") or contact (matched on "id") to
		// updateExisting; any other table with ret <= 0 throws SQLException.
		long ret = db.insertWithOnConflict(TableFromUri(uri), null, values, SQLiteDatabase.CONFLICT_IGNORE);

		if(TableFromUri(uri).equals(Conversation.db.getDbTableName()) && ret <= 0){
			return updateExisting(db, uri, values, "fingerprint");
		}
		else if(TableFromUri(uri).equals(Contact.db.getDbTableName()) && ret <= 0){
            // the contact row already exists, so update it instead
            return updateExisting(db, uri, values, "id");
		} else if (ret > 0) {
			return ret;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Updates the rows whose key column equals the key's value in values, then reads back the
	 * rowid of the first matching row. For example, values with fingerprint "f1" update that
	 * conversation and return its rowid. Zero updated rows, or no row found, throws SQLException.
	 */
	private static long updateExisting(SQLiteDatabase db, Uri uri, ContentValues values, String key) {
		String[] args = new String[]{values.getAsString(key)};
		if (db.update(TableFromUri(uri), values, key + "=?", args) <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Cursor c = db.query(TableFromUri(uri), new String[]{"rowid"}, key + "=?", args, null, null, null, null);
		try {
			if (!c.moveToFirst()) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			return c.getLong(0);
		} finally {
			// Closed in finally, so the cursor is released even when no row is found.
			c.close();
		}
	}

    /**
     * Inserts every row in one transaction through insert(db, ...), so existing conversations and
     * contacts are updated rather than added. The return value is the array length, not a count of
     * new rows; an empty array returns 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = schema.getWritableDatabase(PASSPHRASE);
        final int numValues = values.length;
        try {
            db.beginTransaction();
            for (ContentValues value : values) {
                insert(db, uri, value);
            }
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLException e) {
            // On failure, every key and value of every row is logged to Crashlytics before the
            // exception is recorded. A new SQLException naming the table is then thrown.
            for (ContentValues contentValue : values) {
                for (String key : contentValue.keySet()) {
                    String value = contentValue.get(key) != null ? contentValue.get(key).toString() : "null";
                    FirebaseCrashlytics.getInstance().log(String.format("%s: %s", key, value));
                }
            }
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new SQLException(String.format("Failed to bulk insert value for [%s]", TableFromUri(uri)));
        } finally {
            // If setTransactionSuccessful was not reached, endTransaction rolls back, so a failed
            // batch leaves none of its rows.
            db.endTransaction();
        }
        return numValues;
    }

	/**
	 * Three modes are chosen by projection. A single "count" column runs COUNT(*) AS count with
	 * only the caller's selection, with no URI clauses or notification URI. A single "custom"
	 * column runs selection as raw SQL and ignores selectionArgs. Any other projection applies the
	 * URI's id or uuid clause, sortOrder and limit.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = schema.getReadableDatabase(PASSPHRASE);

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TableFromUri(uri));

		Cursor cursor;

		if(null != projection && 1 == projection.length && projection[0].equalsIgnoreCase("count")) {

			cursor = queryBuilder.query(db, new String[]{"COUNT(*) AS count"}, selection, selectionArgs, null, null, null, null);
		} else if (null != projection && 1 == projection.length && projection[0].equalsIgnoreCase("custom")) {

			cursor = db.rawQuery(selection, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);

		} else {
			List<String> selectionArgsList = DatabaseUtil.fromArgsArray(selectionArgs);
			selection = appendExtraSelectionClauses(uri, selection, selectionArgsList);
			cursor = queryBuilder.query(db, projection, selection, selectionArgsList.toArray(new String[selectionArgsList.size()]), null, null, sortOrder, getLimit(uri));
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	/**
	 * The URI's id or uuid clause is added, so deleting ".../5" removes only row 5. A collection
	 * URI with a null selection deletes every row of the table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = schema.getWritableDatabase(PASSPHRASE);

		List<String> selectionArgsList = DatabaseUtil.fromArgsArray(selectionArgs);
		selection = appendExtraSelectionClauses(uri, selection, selectionArgsList);

		int rowsAffected = db.delete(TableFromUri(uri), selection, selectionArgsList.toArray(new String[selectionArgsList.size()]));

		getContext().getContentResolver().notifyChange(uri, null);

		return rowsAffected;
	}

	/**
	 * Uses the same id or uuid narrowing as delete; a collection URI with a null selection updates
	 * every row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		SQLiteDatabase db = schema.getWritableDatabase(PASSPHRASE);

		List<String> selectionArgsList = DatabaseUtil.fromArgsArray(selectionArgs);
		selection = appendExtraSelectionClauses(uri, selection, selectionArgsList);

		int rowsAffected = db.update(TableFromUri(uri), values, selection, selectionArgsList.toArray(new String[0]));

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

    /**
     * No MIME type is declared for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

}
