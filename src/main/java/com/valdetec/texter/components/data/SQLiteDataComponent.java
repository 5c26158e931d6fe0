/*
 * Gives the app its local data layer: every read, insert, update and delete goes through the
 * Android ContentResolver against a per-table URI from DataProvider, and DataRowMapper mappers
 * turn cursor rows into DTOs and DTOs into ContentValues. Messages, conversations, contacts,
 * scheduled messages and attachments are stored here, as is the queue behind the reliable-delivery
 * interface: work is enqueued, polled in small batches, updated by unique key and pruned. Once
 * onInit has run, the configuration holds this component as its data component, and the other code
 * reaches these methods through it. The two wipe methods delete whole tables and empty the shared
 * user cache together.
 */
package com.valdetec.texter.components.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.reliable.ReliableDeliveryDatabase;
import com.valdetec.reliable.ReliableDeliveryWork;
import com.valdetec.reliable.ReliableDeliveryWorkImpl;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.Line;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.ReliableDeliveryWorkDto;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.dto.User;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves both the texter DataComponent contract and the ReliableDeliveryDatabase contract, so one
 * set of tables behind the same content provider backs app data and queued work alike.
 */
public class SQLiteDataComponent extends Component<Application<AndroidTexterConfiguration>> implements DataComponent, ReliableDeliveryDatabase {

    /**
     * Access is synchronized because callers on different threads may share this component; both
     * wipe methods empty it alongside the table deletions.
     */
    private Map<String, User> userCache = Collections.synchronizedMap(new HashMap<String, User>());

    /**
     * Puts this instance into parent.configuration.data, which is how the rest of the app finds
     * its data component after init.
     */
    @Override
    protected void onInit() {
        parent.configuration.data = this;
    }

    /**
     * Returns one page of non-deleted messages for a device, newest first; SQLite reads "LIMIT
     * offset, count", so offset 20 and limit 10 gives the 21st to 30th newest rows.
     */
    public List<Message> listMessagesPaging(long deviceId, int offset, int limit) {
        return CursorUtil.mapList(parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Message.db.getDbTableName()),
                null,
                Message.db.getDbFieldName("device_id") + " = " + deviceId + " AND " + Message.db.getDbFieldName("deleted") + " = 0",
                null,
                "date DESC LIMIT " + offset + ", " + limit
        ), DataRowMapper.messageMapper);
    }

    /**
     * Delegates with offset 0 and limit 10000, so it returns at most the 10000 newest non-deleted
     * messages in the conversation; a null fingerprint gives null, not an empty list.
     */
    public List<Message> listMessages(long deviceId, String fingerprint) {
        return listMessagesPaging(deviceId, fingerprint, 0, 10000);
    }

    /**
     * Narrows to a single device and conversation fingerprint; the values go in as bound
     * arguments, and null is returned right away for a null fingerprint so nothing is queried.
     */
    public List<Message> listMessagesPaging(long deviceId, String fingerprint, int offset, int limit) {
        if (fingerprint == null) return null;

        return CursorUtil.mapList(parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Message.db.getDbTableName()),
                null,
                Message.db.getDbFieldName("device_id") + " = ? AND " + Message.db.getDbFieldName("fingerprint") + " = ? AND " + Message.db.getDbFieldName("deleted") + " = 0",
                new String[] { Long.toString(deviceId) ,fingerprint },
                "date DESC LIMIT " + offset + ", " + limit
        ), DataRowMapper.messageMapper);
    }

    /**
     * Same paging as the device variant but matches the fingerprint across every device.
     */
    public List<Message> listMessagesPaging(String fingerprint, int offset, int limit) {
        if (fingerprint == null) return null;

        return CursorUtil.mapList(parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Message.db.getDbTableName()),
                null,
                Message.db.getDbFieldName("fingerprint") + " = ? AND " + Message.db.getDbFieldName("deleted") + " = 0",
                new String[] { fingerprint },
                "date DESC LIMIT " + offset + ", " + limit
        ), DataRowMapper.messageMapper);
    }

    /**
     * The lint "Recycle" check is silenced because the cursor is closed by hand on each path that
     * gets a usable cursor.
     */
    @SuppressWarnings("Recycle")
    public Set<Long> getIdsUnreadMessages(long deviceId, String fingerprint) {
        if (fingerprint == null) return null;

        Cursor cursor = parent.configuration.context.getContentResolver().
                query(
                        DataProvider.UriForTable(Message.db.getDbTableName()),
                        new String[] { "id" },
                        Message.db.getDbFieldName("device_id") + " = ? AND " + Message.db.getDbFieldName("fingerprint") + " = ? AND " + Message.db.getDbFieldName("deleted") + " = 0 AND " + Message.db.getDbFieldName("read") + " = 0",
                        new String[] { Long.toString(deviceId), fingerprint },
                        null);

        // A missing or already closed cursor gives an empty set instead of null, so callers can
        // iterate without a check.
        if (cursor == null || cursor.isClosed()) {
            return new HashSet<Long>();
        }

        // moveToFirst is false when there are no rows; the cursor is closed before the early
        // return.
        if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
            cursor.close();
            return new HashSet<Long>();
        }

        Set<Long> result = new HashSet<Long>();
        // A do-while is used because moveToFirst already placed the cursor on the first row; a
        // plain while on moveToNext would skip it.
        do {
            result.add(cursor.getLong(cursor.getColumnIndex("id")));
        } while (cursor.moveToNext());
        cursor.close();

        return result;
    }

    /**
     * Lists every conversation stored for the device, deleted ones included, in whatever order the
     * provider returns.
     */
    public List<Conversation> listConversations(long deviceId) {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Conversation.db.getDbTableName()),
                null,
                Conversation.db.getDbFieldName("device_id") + " = " + deviceId,
                null,
                null);

        // An empty result closes the cursor here and returns a fresh empty list instead of handing
        // the cursor to the mapper.
        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<Conversation>();
        }

        return CursorUtil.mapList(cursor, DataRowMapper.conversationMapper);
    }

    /**
     * Sorts by the last non-deleted message date first, then last message date, then last update,
     * so conversations with equal earlier keys are ordered by the later ones before the page
     * window is applied.
     */
    public List<Conversation> listConversationsPaging(long deviceId, int offset, int limit) {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Conversation.db.getDbTableName()),
                null,
                Conversation.db.getDbFieldName("device_id") + " = " + deviceId,
                null,
                "last_non_deleted_message_date DESC, last_message_date DESC, last_updated DESC LIMIT " + offset + ", " + limit);

        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<Conversation>();
        }

        return CursorUtil.mapList(cursor, DataRowMapper.conversationMapper);
    }

    /**
     * Only conversations with a positive unread count that are not deleted.
     */
    public List<Conversation> listUnreadConversations(long deviceId) {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Conversation.db.getDbTableName()),
                null,
                Conversation.db.getDbFieldName("device_id") + " = " + deviceId + " AND " + Conversation.db.getDbFieldName("unread_count") + " > 0" + " AND " + Conversation.db.getDbFieldName("deleted") + " = 0",
                null,
                null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<Conversation>();
        }

        return CursorUtil.mapList(cursor, DataRowMapper.conversationMapper);
    }

    /**
     * All contacts for the device, in provider order.
     */
    public List<Contact> listContacts(long deviceId) {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Contact.db.getDbTableName()),
                null,
                Contact.db.getDbFieldName("device_id") + " = " + deviceId,
                null,
                null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<Contact>();
        }

        return CursorUtil.mapList(cursor, DataRowMapper.contactMapper);
    }

    /**
     * Pages contacts in ascending _id order, which keeps the pages in a stable order while no rows
     * are added or removed between calls.
     */
    public List<Contact> listContactsPaging(long deviceId, int offset, int limit) {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Contact.db.getDbTableName()),
                null,
                Contact.db.getDbFieldName("device_id") + " = " + deviceId,
                null,
                "_id ASC LIMIT " + offset + ", " + limit);

        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<Contact>();
        }

        return CursorUtil.mapList(cursor, DataRowMapper.contactMapper);
    }

    /**
     * Full wipe: accounts, users, lines and typing signals go along with contacts, conversations,
     * messages and attachments, and the user cache is emptied to match.
     */
    public void clearDatabaseForNewUser() {
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Account.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(User.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Contact.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Conversation.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Message.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(MessageAttachment.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable("typing_signal"), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Line.db.getDbTableName()), null, null);
        userCache.clear();
    }

    /**
     * Narrower wipe than clearDatabaseForNewUser: the account, user and line tables are kept, and
     * only per-line data plus typing signals and the user cache are cleared.
     */
    public void clearDatabaseForSwitchingLine() {
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Contact.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Conversation.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Message.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(MessageAttachment.db.getDbTableName()), null, null);
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable("typing_signal"), null, null);
        userCache.clear();
    }

    /**
     * A null fingerprint is logged and ignored; otherwise every conversation row with that
     * fingerprint is deleted.
     */
    public void deleteConversationByFingerprint(String fingerprint) {
        if (fingerprint == null) {
            System.out.println("Minor failsafe broken: Attempting to delete a conversation that has a null fingerprint.");
            return;
        }
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Conversation.db.getDbTableName()),
                "fingerprint = ?",
                new String[] { fingerprint + "" });
    }

    /**
     * Removes the contact rows whose id column equals the given id.
     */
    public void deleteContactById(long id) {
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Contact.db.getDbTableName()),
                "id = ?",
                new String[] { id + "" });

    }

    /**
     * Deletes by the message's uuid column; the return count is discarded.
     */
    public void deleteMessageByUuid(String uuid) {
        parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Message.db.getDbTableName()),
                "uuid = ?",
                new String[]{uuid});
    }

    /**
     * Returns the number of deleted rows; string concatenation turns a null fingerprint into the
     * text "null" before it is bound.
     */
    public int deleteMessagesByFingerprint(String fingerprint) {
        return parent.configuration.context.getContentResolver().delete(DataProvider.UriForTable(Message.db.getDbTableName()),
                "fingerprint = ?",
                new String[]{fingerprint + ""});
    }

    public void appendContact(Contact contact) {
        parent.configuration.context.getContentResolver().insert(DataProvider.UriForTable(Contact.db.getDbTableName()), DataRowMapper.contactMapper.valuesFromRow(contact));
    }

    public void appendMessage(Message message) {
        parent.configuration.context.getContentResolver().insert(DataProvider.UriForTable(Message.db.getDbTableName()), DataRowMapper.messageMapper.valuesFromRow(message));
    }

    /**
     * A null or empty collection returns without touching the resolver; otherwise all rows go to
     * the provider in one bulkInsert call.
     */
    public void bulkInsertMessage(Collection<Message> messages) {
        if (CollectionUtil.isNullOrEmpty(messages)) {
            return;
        }

        int current = 0;
        // The array is sized from the collection, and current fills it in iteration order, so
        // every slot is set before the call.
        ContentValues[] contentValues = new ContentValues[messages.size()];
        for (Message message : messages) {
            contentValues[current] = DataRowMapper.messageMapper.valuesFromRow(message);
            current++;
        }
        parent.configuration.context.getContentResolver().bulkInsert(DataProvider.UriForTable(Message.db.getDbTableName()), contentValues);
    }

    /**
     * Same batching as bulkInsertMessage, using the scheduled-message mapper and table.
     */
    public void bulkInsertScheduledMessage(Collection<ScheduledMessage> messages) {
        if (CollectionUtil.isNullOrEmpty(messages)) {
            return;
        }

        int current = 0;
        ContentValues[] contentValues = new ContentValues[messages.size()];
        for (ScheduledMessage message: messages) {
            contentValues[current] = DataRowMapper.scheduledMessageMapper.valuesFromRow(message);
            current++;
        }
        parent.configuration.context.getContentResolver().bulkInsert(DataProvider.UriForTable(ScheduledMessage.db.getDbTableName()), contentValues);
    }

    /**
     * Matches rows by taskId and returns how many were rewritten; zero means no stored row had
     * that task id.
     */
    public int updateScheduledMessage(ScheduledMessage scheduledMessage) {
        return parent.configuration.context.getContentResolver().update(DataProvider.UriForTable(ScheduledMessage.db.getDbTableName()),
                DataRowMapper.scheduledMessageMapper.valuesFromRow(scheduledMessage), "taskId=?",
                new String[] { scheduledMessage.taskId });
    }

    public void appendScheduledMessage(ScheduledMessage scheduledMessage) {
        parent.configuration.context.getContentResolver().insert(DataProvider.UriForTable(ScheduledMessage.db.getDbTableName()),
                DataRowMapper.scheduledMessageMapper.valuesFromRow(scheduledMessage));
    }
    
    public void appendConversation(Conversation conversation) {
        parent.configuration.context.getContentResolver().insert(DataProvider.UriForTable(Conversation.db.getDbTableName()), DataRowMapper.conversationMapper.valuesFromRow(conversation));
    }

    /**
     * Batches conversations the same way as messages; null or empty input does nothing.
     */
    public void bulkInsertConversation(Collection<Conversation> conversations) {
        if (CollectionUtil.isNullOrEmpty(conversations)) {
            return;
        }

        int current = 0;
        ContentValues[] contentValues = new ContentValues[conversations.size()];
        for (Conversation conversation: conversations) {
            contentValues[current] = DataRowMapper.conversationMapper.valuesFromRow(conversation);
            current++;
        }
        parent.configuration.context.getContentResolver().bulkInsert(DataProvider.UriForTable(Conversation.db.getDbTableName()), contentValues);
    }

    public void bulkInsertContact(Collection<Contact> contacts) {
        if (CollectionUtil.isNullOrEmpty(contacts)) {
            return;
        }

        int current = 0;
        ContentValues[] contentValues = new ContentValues[contacts.size()];
        for (Contact contact: contacts) {
            contentValues[current] = DataRowMapper.contactMapper.valuesFromRow(contact);
            current++;
        }
        parent.configuration.context.getContentResolver().bulkInsert(DataProvider.UriForTable(Contact.db.getDbTableName()), contentValues);
    }

    /**
     * Contacts are matched by address here, while updateContacts matches by id, so the two can
     * touch different rows for the same contact.
     */
    public int updateContact(Contact contact){
        return parent.configuration.context.getContentResolver().update(DataProvider.UriForTable(Contact.db.getDbTableName()),
                DataRowMapper.contactMapper.valuesFromRow(contact),
                "address=?",
                new String[]{contact.getAddress()});
    }

    /**
     * Moves every message from one conversation fingerprint to another, changing only the
     * fingerprint column.
     */
    public void updateMessageFingerprints(String oldFingerprint, String newFingerprint) {
        ContentValues values = new ContentValues();
        values.put("fingerprint", newFingerprint);

        parent.configuration.context.getContentResolver().update(DataProvider.UriForTable(Message.db.getDbTableName()),
                values,
                "fingerprint = ?",
                new String[]{oldFingerprint});
    }

    /**
     * Rewrites the full message row whose id column equals message.id and returns the rows
     * changed.
     */
    public int updateMessage(Message message) {
        return parent.configuration.context.getContentResolver().update(DataProvider.UriForTable(Message.db.getDbTableName()),
                DataRowMapper.messageMapper.valuesFromRow(message),
                "id = ?",
                new String[]{message.id + ""});
    }

    /**
     * Keyed by externalId together with id, with the second argument fixed to "-1" as the existing
     * comment explains.
     */
    public int updateMessageByExternalId(Message message) {
        // Only messages whose id is still -1 are updated, so a message that already has a stored id is never
        // overwritten here. Zero updated rows is an expected result.
        return parent.configuration.context.getContentResolver().update(DataProvider.UriForTable(Message.db.getDbTableName()),
                DataRowMapper.messageMapper.valuesFromRow(message),
                "externalId = ? AND id = ?",
                new String[]{message.externalId, "-1"});
    }

    /**
     * The removal happens after the mapper builds the full values, so only this method drops that
     * column; updateConversations and updateConversationByDatabaseId still write it.
     */
    public int updateConversation(Conversation conversation) {
        // is_signature_enabled is left out of conversation updates
        ContentValues contentValues = DataRowMapper.conversationMapper.valuesFromRow(conversation);
        contentValues.remove("is_signature_enabled");
        return parent.configuration.context.getContentResolver().update(
                DataProvider.UriForTable(Conversation.db.getDbTableName()),
                contentValues,
                "fingerprint = ?",
                new String[]{conversation.fingerprint});
    }

    /**
     * Issues one update per conversation by fingerprint with the full mapped row; results are not
     * collected, and a fingerprint with no stored row is simply skipped.
     */
    public void updateConversations(List<Conversation> conversations){
        ContentResolver contentResolver = parent.configuration.context.getContentResolver();
        Uri contentUri = DataProvider.UriForTable(Conversation.db.getDbTableName());

        for (Conversation conversation : conversations) {
            contentResolver.update(
                    contentUri,
                    DataRowMapper.conversationMapper.valuesFromRow(conversation),
                    "fingerprint = ?",
                    new String[]{conversation.fingerprint});
        }
    }

    /**
     * One update per contact keyed by its id.
     */
    public void updateContacts(List<Contact> contacts) {
        ContentResolver contentResolver = parent.configuration.context.getContentResolver();
        Uri contentUri = DataProvider.UriForTable(Contact.db.getDbTableName());

        for (Contact contact : contacts) {
            contentResolver.update(
                    contentUri,
                    DataRowMapper.contactMapper.valuesFromRow(contact),
                    "id = ?",
                    new String[]{String.valueOf(contact.getId())});
        }
    }

    /**
     * Rewrites an attachment row matched by its id.
     */
    @Deprecated
    public int updateMessageAttachment(MessageAttachment messageAttachment){
        return parent.configuration.context.getContentResolver().update(
                DataProvider.UriForTable(MessageAttachment.db.getDbTableName()),
                DataRowMapper.messageAttachmentMapper.valuesFromRow(messageAttachment),
                "id = ?",
                new String[]{ Long.toString(messageAttachment.getId()) });
    }

    /**
     * Matches on the provider's _id column rather than the fingerprint, so it works even when the
     * fingerprint itself is what changed.
     */
    public int updateConversationByDatabaseId(Conversation conversation) {
        return parent.configuration.context.getContentResolver().update(DataProvider.UriForTable(Conversation.db.getDbTableName()),
                DataRowMapper.conversationMapper.valuesFromRow(conversation),
                "_id = ?",
                new String[]{conversation._id + ""});
    }

    /**
     * Sets only the read flag to 1 and returns how many rows had that uuid.
     */
    public int markMessageReadByUuid(String uuid) {
        ContentValues values = new ContentValues();
        values.put(Message.db.getDbFieldName("read"), 1);
        return parent.configuration.context.getContentResolver().
                update(
                        DataProvider.UriForTable(Message.db.getDbTableName()),
                        values,
                        "uuid = ?",
                        new String[]{uuid});
    }

    /**
     * Null or empty fingerprint returns 0 and writes nothing; otherwise the conversation's unread
     * count is zeroed first, then its messages are marked read.
     */
    public int markConversationAndMessagesReadByFingerprint(String fingerprint) {
        if (StringUtil.isNullOrEmpty(fingerprint)) {
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put(Conversation.db.getDbFieldName("unread_count"), 0);
        parent.configuration.context.getContentResolver().
                update(
                        DataProvider.UriForTable(Conversation.db.getDbTableName()),
                        values,
                        "fingerprint = ?",
                        new String[]{fingerprint});

        // A new ContentValues is built so the conversation's unread_count is not also written into
        // the message table; the returned count covers only messages that were still unread.
        values = new ContentValues();
        values.put(Message.db.getDbFieldName("read"), 1);
        return parent.configuration.context.getContentResolver().
                update(DataProvider.UriForTable(Message.db.getDbTableName()),
                        values,
                        "fingerprint = ? AND read = 0",
                        new String[]{fingerprint});
    }

    /**
     * Only zeroes the conversation's unread count and leaves its messages' read flags untouched,
     * returning the conversation rows updated.
     */
    public int markConversationReadByFingerprint(String fingerprint) {
        if (StringUtil.isNullOrEmpty(fingerprint)) {
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put(Conversation.db.getDbFieldName("unread_count"), 0);
        return parent.configuration.context.getContentResolver().
                update(
                        DataProvider.UriForTable(Conversation.db.getDbTableName()),
                        values,
                        "fingerprint = ?",
                        new String[]{fingerprint});
    }

    /**
     * Returns all attachments whose message_id matches, in provider order.
     */
    @Override
    public List<MessageAttachment> listMessageAttachments(long messageId) {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(MessageAttachment.db.getDbTableName()),
                null,
                MessageAttachment.db.getDbFieldName("message_id") + " = " + messageId,
                null,
                null);

        return CursorUtil.mapList(cursor, DataRowMapper.messageAttachmentMapper);
    }

    @Override
    @Deprecated
    public void appendMessageAttachment(MessageAttachment messageAttachment) {
        parent.configuration.context.getContentResolver().insert(DataProvider.UriForTable(MessageAttachment.db.getDbTableName()), DataRowMapper.messageAttachmentMapper.valuesFromRow(messageAttachment));
    }

    /**
     * Builds a default work item for the method and params, stores it, and returns its unique key,
     * which getByUniqueKey and update use to locate the row later.
     */
    @Override
    public String enqueue(String method, byte[] params) {
        ReliableDeliveryWorkDto dto = new ReliableDeliveryWorkDto();
        ReliableDeliveryWorkImpl.initializeToDefaults(dto, method, params);

        //add it to the database
        parent.configuration.context.getContentResolver().insert(DataProvider.UriForTable(ReliableDeliveryWorkDto.db.getDbTableName()), DataRowMapper.reliableDeliveryRowMapper.valuesFromRow(dto));

        return dto.getUniqueKey();
    }

    /**
     * Returns null when no row has the key.
     */
    @Override
    public ReliableDeliveryWork getByUniqueKey(String key) {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(ReliableDeliveryWorkDto.db.getDbTableName()),
                null,
                "unique_key = ?",
                new String[]{key},
                null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        // Only the first mapped row is returned when more than one matches.
        return CursorUtil.mapList(cursor, DataRowMapper.reliableDeliveryRowMapper).get(0);
    }

    /**
     * Polls for queued work that is ready to run again; at most four items are returned, newest
     * _id first.
     */
    @Override
    public List<ReliableDeliveryWork> getIncompleteWork(Set<String> ignoredKeys) {
        // A row qualifies when it is not completed, its next retry time has passed, and its
        // working timestamp is over ten minutes old (1000 * 60 * 10 = 600000 ms), so a row stamped
        // five minutes ago is skipped.
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(ReliableDeliveryWorkDto.db.getDbTableName()),
                null,
                "date_completed <= 0 AND next_retry_attempt < ? AND working_timestamp < ?",
                new String[]{
                        System.currentTimeMillis() + "",
                        (System.currentTimeMillis() - (1000l * 60l * 10l)) + ""},
                "_id DESC LIMIT 0, 4");

        System.out.println("Got " + cursor.getCount() + " rows.");
        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<ReliableDeliveryWork>();
        }

        // Copied into a new list so the wildcard-typed result fits the declared
        // List<ReliableDeliveryWork> return type.
        List<? extends ReliableDeliveryWork> mapped = CursorUtil.mapList(cursor, DataRowMapper.reliableDeliveryRowMapper);
        List<ReliableDeliveryWork> results = new ArrayList<ReliableDeliveryWork>();
        results.addAll(mapped);

        return results;
    }

    /**
     * The item is cast to ReliableDeliveryWorkDto for the mapper, so it must be that concrete type
     * or a ClassCastException is thrown; the row is found by unique key.
     */
    @Override
    public void update(ReliableDeliveryWork item) {
        parent.configuration.context.getContentResolver().update(DataProvider.UriForTable(ReliableDeliveryWorkDto.db.getDbTableName()),
                DataRowMapper.reliableDeliveryRowMapper.valuesFromRow((ReliableDeliveryWorkDto) item),
                "unique_key = ?",
                new String[]{item.getUniqueKey() + ""});
    }

    /**
     * Prunes finished work while always keeping the 500 newest rows; tables with 500 rows or fewer
     * are left alone.
     */
    @Override
    public void runDatabaseCleanOperation() {
        final int CLEAN_SIZE = 500; // we will take only the _id from the 500th row. everything less than that will be
        // removed, if it has finished.

        // step 1: go back CLEAN_SIZE rows and get the last id
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(ReliableDeliveryWorkDto.db.getDbTableName()),
                new String[]{"_id"},
                null,
                null,
                "_id DESC LIMIT " + CLEAN_SIZE + ", 1");

        // No row at offset CLEAN_SIZE means the table holds no more than 500 rows, so nothing is
        // deleted.
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        // Example: ids 1 to 1000 sorted descending skip 500 rows and land on id 500, so completed
        // rows with ids 1 to 500 are deleted and pending ones among them stay.
        int scanId = cursor.getInt(0);
        cursor.close();

        // step 2: skip it if it hasn't been completed, but remove it if it has been completed AND is <= scanned ID
        int rowsAffected = parent.configuration.context.getContentResolver().delete(
                DataProvider.UriForTable(ReliableDeliveryWorkDto.db.getDbTableName()),
                "_id <= ? AND date_completed > 0",
                new String[]{scanId + ""});

        // Only completed rows count here; unfinished rows at or below the scanned id stay queued.
        System.out.println("Cleaned " + rowsAffected + " rows in the reliable delivery database.");
    }

    /**
     * Dumps every attachment row to standard output; each of these debug methods closes its own
     * cursor after printing.
     */
    @Override
    public void debugMessageAttachmentDatabase() {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(MessageAttachment.db.getDbTableName()),
                null,
                null,
                null,
                null);
        debugCursorContents(cursor, "ATTACHMENT");
        cursor.close();
    }

    @Override
    public void debugUserDatabase() {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(User.db.getDbTableName()),
                null,
                null,
                null,
                null);
        debugCursorContents(cursor, "ADMIN");
        cursor.close();
    }

    @Override
    public void debugMessageDatabase() {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Message.db.getDbTableName()),
                null,
                null,
                null,
                null);
        debugCursorContents(cursor, "MESSAGE");
        cursor.close();
    }

    @Override
    public void debugConversationDatabase() {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Conversation.db.getDbTableName()),
                null,
                null,
                null,
                null);
        debugCursorContents(cursor, "CONVERSATION");
        cursor.close();
    }

    @Override
    public void debugContactDatabase() {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(Contact.db.getDbTableName()),
                null,
                null,
                null,
                null);
        debugCursorContents(cursor, "CONTACT");
        cursor.close();
    }

    @Override
    public void debugReliableDeliveryWorkDatabase() {
        Cursor cursor = parent.configuration.context.getContentResolver().query(
                DataProvider.UriForTable(ReliableDeliveryWorkDto.db.getDbTableName()),
                null,
                null,
                null,
                null);
        debugCursorContents(cursor, "RELIABLE");
        cursor.close();
    }

    /**
     * Prints a header of column names, then one line per row prefixed with the title; a null
     * cursor prints a note and returns.
     */
    private static void debugCursorContents(Cursor cursor, String title) {
        if (cursor == null) {
            System.out.println(title + ":::Null cursor");
            return;
        }
        System.out.println(Arrays.toString(cursor.getColumnNames()));
        // The current position is saved so the caller's cursor is left where it was.
        int position = cursor.getPosition();

        // Moving to -1 places the cursor before the first row so the first moveToNext lands on row
        // 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String resultSet = "";
            // Each column is read as text and followed by a separator, even the last one.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                try {
                    resultSet += cursor.getString(i) + ", ";
                } catch (Exception err) {
                    // Any column getString cannot read as text shows up as the placeholder instead
                    // of stopping the dump.
                    resultSet += "?????, ";
                }
            }
            // The trailing separator is cut only when something was written; a row with values 5
            // and abc becomes "5, abc".
            if (resultSet.trim().length() > 0) {
                resultSet = resultSet.substring(0, resultSet.length() - 2);
            }

            System.out.println(title + ":::" + resultSet);
        }
        // Restores the saved position once every row has been printed.
        cursor.moveToPosition(position);
    }
}
