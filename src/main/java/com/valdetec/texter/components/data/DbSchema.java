/*
 * Manages the local SQLite database through SQLCipher's open helper. On first creation it builds
 * every table. On upgrade it runs a chain of version-gated steps. Static helpers rewrite, delete
 * or re-key the database file directly rather than through the helper. Most tables are generated
 * from DTO classes by DatabaseUtil, while the account, operator, typing-signal and
 * scheduled-message tables add a unique index, a conflict clause or a trigger. onUpgrade runs
 * every step whose threshold lies above oldVersion and at or below newVersion, in ascending order,
 * so each step sees the schema left by the steps before it.
 */
package com.valdetec.texter.components.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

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
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.DatabaseUtil;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DbSchema extends SQLiteOpenHelper {
    private static final String TAG = DbSchema.class.getSimpleName();

    /**
     * Raising this makes the helper call onUpgrade with the stored version, so each new step needs
     * a matching oldVersion < N && newVersion >= N block below.
     */
    private static final int DATABASE_VERSION = 34;
    private static final String DATABASE_NAME = "local.db";
    /**
     * The upgrade steps use this to convert phone numbers and to write session values into
     * SessionSaver.
     */
    private Context context;

    DbSchema(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=1;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAccountTable(db);
        DatabaseUtil.createTable(db, User.class);
        DatabaseUtil.createTable(db, Conversation.class);
        DatabaseUtil.createTable(db, Message.class);
        DatabaseUtil.createTable(db, Contact.class);
        DatabaseUtil.createTable(db, MessageAttachment.class);
        DatabaseUtil.createTable(db, ReliableDeliveryWorkDto.class);
        DatabaseUtil.createTable(db, Line.class);
        createOperatorTable(db);
        createTableTypingSignal(db);
        createScheduledMessageTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(this.getClass().getSimpleName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ".");

        if (oldVersion < 2 && newVersion >= 2) {
            DatabaseUtil.createTable(db, MessageAttachment.class);
        }

        if (oldVersion < 3 && newVersion >= 3) {
            // Existing message rows receive -1000 as their status_code.
            db.execSQL("ALTER TABLE " + Message.db.getDbTableName() + " ADD COLUMN status_code INT DEFAULT -1000");
        }

        if (oldVersion < 4 && newVersion >= 4) {
            DatabaseUtil.createTable(db, ReliableDeliveryWorkDto.class);
        }

        if (oldVersion < 5 && newVersion >= 5) {
            // Rewrites stored phone numbers to E.164 form in three passes, over conversations,
            // contacts and messages. Each pass reads 100 rows at a time ordered by _id and updates
            // each row in place. Offset paging stays stable because the updates change only
            // address columns, never _id or the row count. With 250 conversations, pages start at
            // offsets 0, 100 and 200, and the page at 300 comes back empty, which ends the pass.
            int offset = 0;
            int limit = 100;
            while (true) {
                Cursor cursor1 = db.query("conversations", new String[] { "_id", "address", "last_contact_mobile_number" },
                        null, null, null, null, "_id ASC", offset + ", " + limit);

                if (cursor1.getCount() == 0) {
                    cursor1.close();
                    break;
                }

                while (cursor1.moveToNext()) {
                    long id = cursor1.getLong(0);
                    String address = cursor1.getString(1);
                    String lastContactMobileNumber = cursor1.getString(2);

                    // A conversation address can hold several comma-separated numbers, so it goes
                    // through the comma-delimited converter, while the single last-contact number
                    // uses the plain one.
                    address = TexterStringUtil.convertCommaDelimitedDomesticAddressToCommaDelimitedE164Address(context, address);
                    lastContactMobileNumber = TexterStringUtil.convertDomesticAddressToE164Address(context, lastContactMobileNumber);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("address", address);
                    contentValues.put("last_contact_mobile_number", lastContactMobileNumber);

                    // The row is matched on its _id, passed as a string bind argument.
                    db.update("conversations", contentValues, "_id = ?", new String[] { "" + id });
                }

                cursor1.close();
                offset += limit;
            }

            // Only offset is reset; limit carries over, so contacts are also read 100 at a time.
            offset = 0;
            while (true) {
                Cursor cursor1 = db.query("contacts", new String[] { "_id", "address", "mobile_number" },
                        null, null, null, null, "_id ASC", offset + ", " + limit);

                if (cursor1.getCount() == 0) {
                    cursor1.close();
                    break;
                }

                while (cursor1.moveToNext()) {
                    long id = cursor1.getLong(0);
                    String address = cursor1.getString(1);
                    String mobileNumber = cursor1.getString(2);

                    // A contact holds one number per column, so both columns use the single-number
                    // converter.
                    address = TexterStringUtil.convertDomesticAddressToE164Address(context, address);
                    mobileNumber = TexterStringUtil.convertDomesticAddressToE164Address(context, mobileNumber);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("address", address);
                    contentValues.put("mobile_number", mobileNumber);

                    db.update("contacts", contentValues, "_id = ?", new String[] { "" + id });
                }

                cursor1.close();
                offset += limit;
            }

            offset = 0;
            while (true) {
                Cursor cursor1 = db.query("messages", new String[] { "_id", "address", "friend_handset" },
                        null, null, null, null, "_id ASC", offset + ", " + limit);

                if (cursor1.getCount() == 0) {
                    cursor1.close();
                    break;
                }

                while (cursor1.moveToNext()) {
                    long id = cursor1.getLong(0);
                    String address = cursor1.getString(1);
                    String friendHandset = cursor1.getString(2);

                    // Message addresses can list several recipients, like conversation addresses,
                    // so they take the comma-delimited conversion.
                    address = TexterStringUtil.convertCommaDelimitedDomesticAddressToCommaDelimitedE164Address(context, address);
                    friendHandset = TexterStringUtil.convertDomesticAddressToE164Address(context, friendHandset);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("address", address);
                    contentValues.put("friend_handset", friendHandset);

                    db.update("messages", contentValues, "_id = ?", new String[] { "" + id });
                }

                cursor1.close();
                offset += limit;
            }
        }

        if (oldVersion < 6 && newVersion >= 6) {
            DatabaseUtil.dropTable(db, Conversation.class);
            DatabaseUtil.createTable(db, Conversation.class);
        }

        if (oldVersion < 7 && newVersion >= 7) {
            upgrade7(db);
        }

        // The account table goes through createAccountTable so that the unique_account index is
        // recreated with it.
        if (oldVersion < 8 && newVersion >= 8) {
            DatabaseUtil.dropTable(db, Account.class);
            createAccountTable(db);
        }

        if (oldVersion < 9 && newVersion >= 9) {
            DatabaseUtil.dropTable(db, Message.class);
            DatabaseUtil.createTable(db, Message.class);
        }

        if (oldVersion < 10 && newVersion >= 10) {
            DatabaseUtil.dropTable(db, Conversation.class);
            DatabaseUtil.createTable(db, Conversation.class);
        }

        if (oldVersion < 12 && newVersion >= 12) {
            DatabaseUtil.dropTable(db, Conversation.class);
            DatabaseUtil.createTable(db, Conversation.class);
        }

        // Shares the threshold of the block above, so crossing 12 rebuilds both conversations and
        // account.
        if (oldVersion < 12 && newVersion >= 12) {
            DatabaseUtil.dropTable(db, Account.class);
            DatabaseUtil.createTable(db, Account.class);
        }

        if (oldVersion < 14 && newVersion >= 14) {
            DatabaseUtil.dropTable(db, Conversation.class);
            DatabaseUtil.createTable(db, Conversation.class);
            DatabaseUtil.dropTable(db, Contact.class);
            DatabaseUtil.createTable(db, Contact.class);
        }

        if (oldVersion < 15 && newVersion >= 15) {
            DatabaseUtil.dropTable(db, Contact.class);
            DatabaseUtil.createTable(db, Contact.class);
        }

        if (oldVersion < 16 && newVersion >= 16) {
            DatabaseUtil.dropTable(db, Contact.class);
            DatabaseUtil.createTable(db, Contact.class);
            DatabaseUtil.dropTable(db, Conversation.class);
            DatabaseUtil.createTable(db, Conversation.class);
        }

        // Crossing 20 drops every table named in dropAllTables and recreates the set in
        // createAllTables, leaving them empty.
        if (oldVersion < 20 && newVersion >= 20) {
            dropAllTables(db);
            createAllTables(db);
        }

        if (oldVersion < 21 && newVersion >= 21) {
            DatabaseUtil.dropTable(db, Account.class);
            DatabaseUtil.createTable(db, Account.class);
        }

        if (oldVersion < 22 && newVersion >= 22) {
            // The line table first appears at version 22; older databases gain it here.
            DatabaseUtil.createTable(db, Line.class);
        }

        if (oldVersion < 24 && newVersion >= 24) {
            // User is rebuilt empty, but upgrade24 alters the account table in place, so account
            // rows are kept.
            DatabaseUtil.dropTable(db, User.class);
            DatabaseUtil.createTable(db, User.class);
            upgrade24(db);
        }

        if (oldVersion < 25 && newVersion >= 25) {
            // Removes duplicate operator rows before upgrade27 rebuilds that table.
            upgrade25(db);
        }

        if (oldVersion < 27 && newVersion >= 27) {
            // Copies the active account's stored fields into SessionSaver while the account table
            // still holds them.
            upgrade27(db);
        }

        if (oldVersion < 28 && newVersion >= 28) {
            // The new height column has no default, so existing attachment rows get NULL.
            db.execSQL("ALTER TABLE attachments ADD COLUMN height INT");
        }

        if (oldVersion < 29 && newVersion >= 29) {
            DatabaseUtil.dropTable(db, MessageAttachment.class);
            DatabaseUtil.createTable(db, MessageAttachment.class);
        }
        if(oldVersion < 30 && newVersion >= 30 ){
            DatabaseUtil.dropTable(db, Message.class);
            DatabaseUtil.createTable(db, Message.class);
        }
        if(oldVersion < 31 && newVersion >= 31 ){
            DatabaseUtil.dropTable(db, Conversation.class);
            DatabaseUtil.createTable(db, Conversation.class);
        }

        // The scheduled-message table is rebuilt through createScheduledMessageTable so that the
        // unique taskId clause is applied.
        if (oldVersion < 33 && newVersion >= 33) {
            DatabaseUtil.dropTable(db, MessageAttachment.class);
            DatabaseUtil.createTable(db, MessageAttachment.class);
            DatabaseUtil.dropTable(db, ScheduledMessage.class);
            createScheduledMessageTable(db);

            Log.d("Scheduled Messaging", "scheduled_message_id column added to the attachments table and ScheduledMessage table created");
        }

        if (oldVersion < 34 && newVersion >= 34) {
            // The drop uses IF EXISTS, so this step succeeds whether or not a templates table was
            // ever created.
            dropTemplatesTable(db);
        }

    }

    /**
     * Adds four account columns without dropping the table, then removes the unique_account index,
     * so after this step account rows may repeat device_id, operator_id and type. SQLite requires
     * a non-null default when adding a NOT NULL column, which is why operator_enabled gets DEFAULT
     * 0 to fill the existing rows.
     */
    private void upgrade24(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE account ADD COLUMN auth0_token VARCHAR(255)");
        db.execSQL("ALTER TABLE account ADD COLUMN refresh_token VARCHAR(255)");
        db.execSQL("ALTER TABLE account ADD COLUMN default_line LONG");
        db.execSQL("ALTER TABLE account ADD COLUMN operator_enabled INTEGER NOT NULL DEFAULT 0");
        db.execSQL("DROP INDEX IF EXISTS " + "unique_account");
    }

    /**
     * Keeps one row per operator id, the one with the smallest rowid, and deletes the rest. For
     * example, rows with rowid 3 and 7 that share id 42 leave only rowid 3.
     */
    private void upgrade25(SQLiteDatabase db) {
        db.execSQL("DELETE FROM operator " +
                " WHERE rowid NOT IN ( " +
                " SELECT MIN(rowid) " +
                " FROM operator " +
                " GROUP BY id " +
                ")");
    }

    /**
     * Rebuilds the operator table through the two-argument createTable, without the unique clause
     * and account_id trigger that createOperatorTable adds. Dropping the table also drops its old
     * trigger. The step then copies one active account into SessionSaver.
     */
    private void upgrade27(SQLiteDatabase db) {
        DatabaseUtil.dropTable(db, Operator.class);
        DatabaseUtil.createTable(db, Operator.class);

        Cursor cursor = db.rawQuery("SELECT * FROM account WHERE active = ?", new String[]{"1"});

        // Only the first row with active = 1 is read; if no account is active, SessionSaver is
        // left untouched.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            SessionSaver.getInstance(context).putApiBaseUrl(cursor.getString(cursor.getColumnIndex("api_base_url")));
            SessionSaver.getInstance(context).putDeviceId(cursor.getLong(cursor.getColumnIndex("device_id")));
            SessionSaver.getInstance(context).putOperatorId(cursor.getLong(cursor.getColumnIndex("operator_id")));
            SessionSaver.getInstance(context).putPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_number")));
            SessionSaver.getInstance(context).putPortalBaseUrl(cursor.getString(cursor.getColumnIndex("portal_base_url")));
            SessionSaver.getInstance(context).putRegionCode(cursor.getString(cursor.getColumnIndex("region_code")));
            SessionSaver.getInstance(context).put(cursor.getString(cursor.getColumnIndex("session_key")));

            try {
                // If this throws a NullPointerException, it is logged and the session type stays
                // unset, while the later fields are still copied.
                int value = cursor.getInt(cursor.getColumnIndex("type"));
                SessionSaver.getInstance(context).putType(Account.Type.fromValue(value));
            } catch (NullPointerException exception){
                Log.e(TAG, "Can't get TYPE value from data of active account");
            }

            SessionSaver.getInstance(context).putUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
            SessionSaver.getInstance(context).putAuth0Token(cursor.getString(cursor.getColumnIndex("auth0_token")));
            SessionSaver.getInstance(context).putRefreshToken(cursor.getString(cursor.getColumnIndex("refresh_token")));
            SessionSaver.getInstance(context).putActiveLine(cursor.getLong(cursor.getColumnIndex("default_line")));
            SessionSaver.getInstance(context).putDisplayName(cursor.getString(cursor.getColumnIndex("d_name")));
        }

        cursor.close();
    }


    /**
     * Rebuilds the account, message, conversation and operator tables, and creates typing_signal
     * for the first time. The account and operator tables use their own create helpers so their
     * index and trigger come back with them.
     */
    private void upgrade7(SQLiteDatabase db) {
        DatabaseUtil.dropTable(db, Account.class);
        createAccountTable(db);


        DatabaseUtil.dropTable(db, Message.class);
        DatabaseUtil.createTable(db, Message.class);

        DatabaseUtil.dropTable(db, Conversation.class);
        DatabaseUtil.createTable(db, Conversation.class);

        DatabaseUtil.dropTable(db, Operator.class);
        createOperatorTable(db);
        createTableTypingSignal(db);

    }

    /**
     * A new signal for an existing conversation and operator pair replaces the older row, so the
     * table holds at most one row per pair.
     */
    private void createTableTypingSignal(SQLiteDatabase db){
        db.execSQL(
                "CREATE TABLE " + "\"typing_signal\"" + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "conversation_id LONG NOT NULL," +
                        "operator_id LONG NOT NULL," +
                        "event_date LONG NOT NULL," +
                        " UNIQUE (" +
                         "conversation_id, operator_id) ON CONFLICT REPLACE" +
                        ")"
        );
    }

    private void deleteTableTypingSignal(SQLiteDatabase db){
        // Unlike dropTemplatesTable, this drop has no IF EXISTS, so typing_signal must already
        // exist when it runs.
        db.execSQL("DROP TABLE \"typing_signal\" ");
    }

    private void dropTemplatesTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS \"templates\" ");
    }

    /**
     * The unique index on device_id, operator_id and type rejects a second account row that
     * matches all three columns.
     */
    private void createAccountTable(SQLiteDatabase db) {
        DatabaseUtil.createTable(db, Account.class);
        DatabaseUtil.createUniqueNdx(db, "unique_account", Account.db.getDbTableName(), new String[] {"device_id", "operator_id", "type"});
    }

    private void createOperatorTable(SQLiteDatabase db){
        // A row with an id that already exists for the same account replaces the stored row. The
        // trigger fills a missing account_id with the active account's _id.
        DatabaseUtil.createTable(db, Operator.class, "UNIQUE (id, account_id) ON CONFLICT REPLACE");
        runUpdateAccountIdTrigger(db, "update_operator_account_id", Operator.db.getDbTableName(), "account_id");
    }

    private void createScheduledMessageTable(SQLiteDatabase db) {
        // Inserting a second row with the same taskId replaces the first.
        DatabaseUtil.createTable(db, ScheduledMessage.class, "UNIQUE (taskId) ON CONFLICT REPLACE");
    }

    /**
     * After an insert with a null column, the trigger sets it to the _id of the active account, or
     * to NULL if no account is active. It matches on rowid, so only the inserted row is updated.
     * Both names are concatenated into the SQL, so callers pass fixed identifiers.
     */
    private void runUpdateAccountIdTrigger(SQLiteDatabase db, String triggerName, String tableName, String columnName){
        db.execSQL("DROP TRIGGER IF EXISTS " + triggerName + ";");
        db.execSQL("CREATE TRIGGER " + triggerName +" AFTER INSERT ON " + tableName + " FOR EACH ROW WHEN (NEW." + columnName + " IS NULL) "
                + "BEGIN "
                + "  UPDATE " + tableName + " SET " + columnName + " = (select _id from account where active = 1) "
                + " WHERE rowid = NEW.rowid; "
                + "END;");
    }

    /**
     * Only the version-20 upgrade step calls this, paired with createAllTables.
     */
    private void dropAllTables(SQLiteDatabase db) {
        DatabaseUtil.dropTable(db, Account.class);
        DatabaseUtil.dropTable(db, User.class);
        DatabaseUtil.dropTable(db, Conversation.class);
        DatabaseUtil.dropTable(db, Message.class);
        DatabaseUtil.dropTable(db, Contact.class);
        DatabaseUtil.dropTable(db, MessageAttachment.class);
        DatabaseUtil.dropTable(db, ReliableDeliveryWorkDto.class);
        DatabaseUtil.dropTable(db, Operator.class);
        deleteTableTypingSignal(db);
        DatabaseUtil.dropTable(db, ScheduledMessage.class);
    }

    private void createAllTables(SQLiteDatabase db) {
        createAccountTable(db);
        DatabaseUtil.createTable(db, User.class);
        DatabaseUtil.createTable(db, Conversation.class);
        DatabaseUtil.createTable(db, Message.class);
        DatabaseUtil.createTable(db, Contact.class);
        DatabaseUtil.createTable(db, MessageAttachment.class);
        DatabaseUtil.createTable(db, ReliableDeliveryWorkDto.class);
        createOperatorTable(db);
        createTableTypingSignal(db);
        createScheduledMessageTable(db);
    }

    /**
     * Converts a plain database file into an encrypted one under the given key. A temporary file
     * in the cache directory is attached as an encrypted database, and sqlcipher_export copies
     * every object into it. The schema version is then copied from the source to the copy so the
     * helper does not treat the file as new, and the copy takes the original's name. Nothing
     * happens if no database file exists.
     */
    public static void encrypt(Context context, String key) throws IOException {
        File originalFile = context.getDatabasePath(DATABASE_NAME);

        if (originalFile.exists()) {
            File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
            // An empty password opens the file as an unencrypted database.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);

            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newFile.getAbsolutePath(), key));
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            db.rawExecSQL("DETACH DATABASE encrypted;");

            // The version is read before close because the source handle is no longer usable
            // afterwards.
            int version = db.getVersion();
            db.close();

            db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), key, null, SQLiteDatabase.OPEN_READWRITE);
            db.setVersion(version);
            db.close();

            // The plain file is removed and the encrypted temporary copy is renamed to the
            // original path.
            originalFile.delete();
            newFile.renameTo(originalFile);
        }
    }

    /**
     * Tries to open the file with an empty password, which succeeds only for an unencrypted file;
     * that file is then deleted and true is returned. An encrypted file makes the open throw,
     * which is logged, and false is returned, as it also is when no file exists.
     */
    static boolean deleteIfNotEncrypted(Context context) {
        File originalFile = context.getDatabasePath(DATABASE_NAME);
        if (originalFile.exists()) {
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                db.close();
                originalFile.delete();
                return true;
            } catch (Exception e) {
                Log.e("DB_DELETION", e.toString());
            }
        }

        return false;
    }

    static void changePasswordIfOld(Context context) {
        File originalFile = context.getDatabasePath(DATABASE_NAME);

        if (originalFile.exists()) {
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        originalFile.getAbsolutePath(),
                        Cryptographer.getInstance().staticDecrypt("12_vcPYoOQq/WagHw91z/n2LQ=="),
                        null, SQLiteDatabase.OPEN_READWRITE);
                db.rawExecSQL("PRAGMA rekey = '" + Cryptographer.getInstance().staticDecrypt("15_r71pQA4iK50yyWF42AIhgg==") + "';");
                db.close();
            } catch (Exception e) {
                Log.e("DB_CHANGE_PASSWORD", e.toString());
            }
        }
    }
}
