/*
 * Checks the encrypted local database through the app's own content provider and local
 * controllers. One test writes each kind of record on a fresh install and reads it back. The
 * others replace the file the provider made at start with a prepared one, then build the provider
 * again. One such file is set to version 26 and must be upgraded to 34 with its rows kept. One is
 * encrypted under a different key and must fail to open and stay on disk. An unencrypted one must
 * be replaced by a fresh schema. The helpers at the end list tables and columns by passing raw SQL
 * through the provider.
 */
package com.valdetec.texter.components.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.valdetec.texter.TestHost;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.controllers.LinesLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageLocalController;
import com.valdetec.texter.activities.main.v2.controllers.OperatorLocalController;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.Line;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.Operator;
import com.valdetec.texter.util.DatabaseUtil;
import com.valdetec.texter.util.SessionSaver;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbSchemaTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestHost.endProcess();
    }

    @Test
    public void aFreshInstallHasTheTablesAndItsRowsRoundTrip() throws Exception {
        // containsAll only checks that these tables exist, so any extra table the schema adds does
        // not break the test.
        assertTrue(tables().containsAll(List.of("account", "users", "conversations", "messages", "contacts", "attachments",
                "reliable_delivery", "lines", "operator", "typing_signal", "ScheduledMessage")));

        Conversation conversation = new Conversation();
        conversation.fingerprint = "fp-1";
        conversation.address = "+12065550142";
        conversation.lastMessageBody = "Hola!";
        conversation.lastMessageDate = new Date(1700000000000L);
        conversation.unreadCount = 2;
        new ConversationLocalController(app).insert(conversation);
        // A second controller instance reads the row back, so the values come from the stored row
        // and not from the object inserted above.
        Conversation storedConversation = new ConversationLocalController(app).getConversationByFingerprint("fp-1");
        assertEquals("+12065550142", storedConversation.address);
        assertEquals("Hola!", storedConversation.lastMessageBody);
        // Equality of Date compares milliseconds, so the stored date must keep the full
        // millisecond value, not just seconds.
        assertEquals(new Date(1700000000000L), storedConversation.lastMessageDate);
        assertEquals(2, storedConversation.unreadCount);

        Message message = new Message();
        message.uuid = "u-1";
        message.fingerprint = "fp-1";
        message.body = "Hola!";
        message.type = "MO";
        message.address = "+12065550142";
        message.date = new Date(1700000000000L);
        new MessageLocalController(app).insert(message);
        // The message is stored with type "MO", and the test expects it to be found by the inbound
        // query for its fingerprint.
        List<Message> inbound = new MessageLocalController(app).getAllInboundMessagesForConversation("fp-1");
        assertEquals(1, inbound.size());
        assertEquals("Hola!", inbound.get(0).body);
        assertEquals(new Date(1700000000000L), inbound.get(0).date);

        Contact contact = new Contact();
        contact.setId(5001);
        contact.address = "+12065550142";
        contact.firstName = "Maria";
        contact.email = "maria@example.net";
        new ContactLocalController(app).insert(contact);
        Contact storedContact = new ContactLocalController(app).getContactByAddress("+12065550142");
        assertEquals(5001, storedContact.getId());
        assertEquals("Maria", storedContact.firstName);
        assertEquals("maria@example.net", storedContact.email);

        Operator operator = new Operator();
        operator.setOperatorId(4001);
        operator.setFirstName("Jamie");
        operator.setEmail("jamie@example.com");
        OperatorLocalController operators = new OperatorLocalController(app);
        operators.save(operator);
        operator.setFirstName("Jay");
        // Saving again under the same operator id must overwrite the stored first name, because
        // the read below expects the second value.
        operators.save(operator);
        assertEquals("Jay", operators.get(4001).getFirstName());

        new LinesLocalController(app).save(new Line(2001, "+12065550100", "Alex Morgan"));
        Line line = new LinesLocalController(app).getByLineId(2001);
        assertEquals("+12065550100", line.getPhoneNumber());
        assertEquals("Alex Morgan", line.getDisplayName());
    }

    @Test
    public void aVersion26FileIsUpgradedKeepingItsAccountAndContacts() throws Exception {
        // The provider already created and opened a database at this start, so that one is deleted
        // first and the prepared file takes its path.
        File file = oldInstall();
        // The file is opened with the provider's own passphrase, read by reflection, so the
        // provider can open it later. CREATE_IF_NECESSARY is needed because the file was just
        // deleted.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), passphrase(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        // Version 26 as the steps 27 to 34 imply: today's tables, without the scheduled messages (33)
        // and the attachments' height (28) and scheduled_message_id (33), with the account columns
        // of step 24 and the templates table that step 34 drops.
        new DbSchema(app).onCreate(db);
        db.execSQL("DROP TABLE ScheduledMessage");
        db.execSQL("DROP TABLE attachments");
        // The attachments table is rebuilt from the DTO's generated script with two column clauses
        // cut out. The search strings must match that script's text exactly, or the columns stay.
        db.execSQL(DatabaseUtil.createCreateScript(MessageAttachment.class)
                .replace(",height INT", "").replace(",scheduled_message_id VARCHAR(100)", ""));
        db.execSQL("DROP INDEX unique_account");
        db.execSQL("ALTER TABLE account ADD COLUMN auth0_token VARCHAR(255)");
        db.execSQL("ALTER TABLE account ADD COLUMN refresh_token VARCHAR(255)");
        db.execSQL("ALTER TABLE account ADD COLUMN default_line LONG");
        db.execSQL("ALTER TABLE account ADD COLUMN operator_enabled INTEGER NOT NULL DEFAULT 0");
        db.execSQL("CREATE TABLE templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(100), text VARCHAR(2000))");
        ContentValues account = new ContentValues();
        account.put("device_id", 3001L);
        account.put("operator_id", 0L);
        account.put("type", 1);
        account.put("active", 1);
        account.put("api_base_url", "http://localhost:18080/");
        account.put("region_code", "US");
        account.put("session_key", "old-session");
        account.put("user_id", 2001L);
        account.put("phone_number", "+12065550100");
        account.put("d_name", "Alex Morgan");
        account.put("default_line", 2001L);
        // CONFLICT_IGNORE means a clash on insert skips the row instead of throwing.
        db.insertWithOnConflict("account", null, account, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues contact = new ContentValues();
        contact.put("id", 5001L);
        contact.put("device_id", 3001L);
        contact.put("address", "+12065550142");
        contact.put("first_name", "Maria");
        db.insertWithOnConflict("contacts", null, contact, SQLiteDatabase.CONFLICT_IGNORE);
        // Setting the version to 26 makes the next open treat the file as old, so the steps after
        // 26 run. The assertion near the end expects the version to reach 34.
        db.setVersion(26);
        db.close();

        // Creating the provider opens the prepared file and upgrades it, and only then do the
        // reads below run.
        Robolectric.buildContentProvider(DataProvider.class).create();
        assertEquals("Maria", new ContactLocalController(app).getContactByAddress("+12065550142").firstName);

        List<String> tables = tables();
        assertTrue(tables.toString(), tables.contains("ScheduledMessage"));
        assertFalse(tables.contains("templates"));
        assertTrue(columns("attachments").containsAll(List.of("height", "scheduled_message_id")));
        // These values must come from the account row written before the upgrade, including
        // default_line as the active line. So the row has to survive the upgrade and reach
        // SessionSaver.
        SessionSaver session = SessionSaver.getInstance(app);
        assertEquals("old-session", session.getSessionKey());
        assertEquals("http://localhost:18080/", session.getApiBaseUrl());
        assertEquals(2001L, session.getUserId());
        assertEquals(2001L, (long) session.getActiveLine());
        // The file is reopened directly because the version number is read from the database
        // itself and not through the provider.
        db = SQLiteDatabase.openDatabase(file.getPath(), passphrase(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(34, db.getVersion());
        db.close();
    }

    @Test
    public void aFileUnderAnotherKeyIsNotOpenedAndAPlainOneIsReplaced() throws Exception {
        File file = oldInstall();
        // The file is created under a passphrase other than the provider's, and a table is written
        // so the file is not empty.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(file.getPath(), "another key", null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        other.execSQL("CREATE TABLE kept (x INT)");
        other.close();

        // Opening a file under a different key must fail with a RuntimeException, and the next
        // line checks that the file is not deleted because of it.
        assertThrows(RuntimeException.class, () -> Robolectric.buildContentProvider(DataProvider.class).create());
        assertTrue(file.exists());

        // This deletes the file kept above, so the next case starts from a missing file again.
        oldInstall();
        // An empty passphrase gives an unencrypted file. The provider must replace it, so its
        // table must be gone and the normal schema present afterwards.
        SQLiteDatabase plain = SQLiteDatabase.openDatabase(file.getPath(), "", null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        plain.execSQL("CREATE TABLE stale (x INT)");
        plain.close();

        Robolectric.buildContentProvider(DataProvider.class).create();
        List<String> tables = tables();
        assertFalse(tables.contains("stale"));
        assertTrue(tables.contains("conversations"));
    }

    /** The database left by an earlier install, in place of the one this start created. */
    private File oldInstall() {
        app.deleteDatabase("local.db");
        return app.getDatabasePath("local.db");
    }

    /**
     * Reads the provider's private static passphrase field, so the tests open files with the same
     * key the provider uses.
     */
    private static String passphrase() throws ReflectiveOperationException {
        Field field = DataProvider.class.getDeclaredField("PASSPHRASE");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /**
     * The projection {"custom"} passes the selection through as SQL of its own. Here it lists
     * table names from sqlite_master, so the URI's table does not limit the result.
     */
    private List<String> tables() {
        return column(app.getContentResolver().query(DataProvider.UriForTable("messages"), new String[]{"custom"},
                "SELECT name FROM sqlite_master WHERE type = 'table'", null, null), 0);
    }

    private List<String> columns(String table) {
        return column(app.getContentResolver().query(DataProvider.UriForTable(table), new String[]{"custom"},
                "PRAGMA table_info(" + table + ")", null, null), 1);
    }

    /**
     * Collects one column from every row and closes the cursor. A null cursor fails the test at
     * once instead of causing a NullPointerException.
     */
    private static List<String> column(Cursor cursor, int index) {
        assertNotNull(cursor);
        List<String> out = new ArrayList<>();
        while (cursor.moveToNext()) {
            out.add(cursor.getString(index));
        }
        cursor.close();
        return out;
    }
}
