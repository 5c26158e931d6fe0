/*
 * Reads and updates message rows through the content resolver and the inherited list, update and
 * delete. Rows are addressed either by the local _id column or by id, and id = -1 is queried
 * specifically to find queued messages and local attachments. Read state is a 0/1 read column, and
 * deletion sets a deleted flag. One static fair lock is shared by all instances and handed out by
 * getMessageLock, but no method here takes it.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

public class MessageLocalController extends AbstractSynchronizedLocalController<Message> {
    private static final String TAG = MessageLocalController.class.getSimpleName();


    public MessageLocalController(Context context) {
        super(context);
    }

    /**
     * Static, so every MessageLocalController shares this one lock; true makes it fair, so the
     * longest-waiting thread gets it next.
     */
    private static ReentrantLock messageLock=new ReentrantLock(true);

    public ReentrantLock getMessageLock(){
        return messageLock;
    }

    public int updateByLocalDbId(Message message) {
        return update(message, "_id = ?", new String[] { Long.toString(message._id) });
    }
    
    public int deleteByLocalDbId(long localDbId) {
        return delete("_id = ?", new String[] { Long.toString(localDbId) });
    }

    public int markDeletedByLocalDbId(long localDbId) {
        final String[] mSelectionArgs = { String.valueOf(localDbId) };
        final ContentValues values = new ContentValues();

        values.put("deleted", 1);

        return getContext().getContentResolver().update(DataProvider.UriForTable(Message.db.getDbTableName()), values, "_id = ?", mSelectionArgs);
    }

    /**
     * Counts the rows carrying this id; a count above 1 means the id appears on several local
     * rows.
     */
    public int getMessagesCountById(long messageId) {
        List<Message> messages = list("id = ?", new String[]{Long.toString(messageId)}, "");
        if (messages == null || messages.isEmpty()) {
            return 0;
        } else {
            return messages.size();
        }
    }
    
    /**
     * Moves every message with id -1 and status QUEUED_1 to ERROR. Each is updated by its own _id
     * because they all share id -1. Returns the summed update counts, for example 3 for three such
     * rows and 0 for none.
     */
    public int updateMessagesStatusByQueuingStatusAndEmptyId() {
        List<Message> messages = list("id = ? AND status_code = ?",
                new String[] { Long.toString(- 1), Integer.toString(Message.MessageStatusCode.QUEUED_1) }, "");

        int count = 0;
        if (messages != null && !messages.isEmpty()) {
            for (Message message : messages) {
                message.statusCode = Message.MessageStatusCode.ERROR;
                count += update(message, "_id = ?", new String[]{Long.toString(message._id)});
            }
        }
        
        return count;
    }

    /**
     * Returns the attachmentKey of the first message with this externalId and id -1 that has
     * attachments, or null otherwise.
     */
    public String readLocalAttachment(String externalId) {
        String attachmentKey = null;
        List<Message> messages = list("externalId = ? AND id = -1", new String[]{externalId}, "");
        if (messages.size() != 0 && messages.get(0) != null && messages.get(0).hasAttachments) {
            attachmentKey = messages.get(0).attachmentKey;
        }
        return attachmentKey;
    }

    public int readMessage(long messageId) {
        final String[] mSelectionArgs = { String.valueOf(messageId) };
        final ContentValues values = new ContentValues();

        values.put("read", 1);

        return getContext().getContentResolver().update(DataProvider.UriForTable(Message.db.getDbTableName()), values, "id = ?", mSelectionArgs);
    }

    /**
     * Marks all listed ids read in one update: the set {4, 9} becomes id IN (4,9), in the set's
     * iteration order. A null or empty set is logged as an error and returns 0 without touching
     * the database.
     */
    public int readMessages(Set<Long> messageIdSet) {
        if (messageIdSet != null && !messageIdSet.isEmpty()) {
            String messageIds = StringUtils.join(messageIdSet, ",");
            final ContentValues values = new ContentValues();
            values.put("read", 1);
            return getContext().getContentResolver().update(DataProvider.UriForTable(Message.db.getDbTableName()), values, "id IN (" + messageIds + ")", null);
        }

        Log.e(TAG, "Can't read set of messages because set is null or empty");
        return 0;
    }

    /**
     * Reverses readMessage by setting read back to 0 for rows with this id.
     */
    public int unreadMessage(long messageId) {
        final String[] mSelectionArgs = { String.valueOf(messageId) };
        final ContentValues values = new ContentValues();

        values.put("read", 0);

        return getContext().getContentResolver().update(DataProvider.UriForTable(Message.db.getDbTableName()), values, "id = ?", mSelectionArgs);
    }

    /**
     * Counts this conversation's messages that are neither deleted nor read; column names go
     * through Message.db.getDbFieldName.
     */
    public int getUnreadMessagesOfConversation(String fingerprint) {
        List<Message> messages = list(Message.db.getDbFieldName("fingerprint") + " = ? AND " +
                Message.db.getDbFieldName("deleted") + " = 0 AND " +
                Message.db.getDbFieldName("read") + " = 0",
                new String[] {fingerprint}, null);

        if (messages != null && !messages.isEmpty()) {
            return messages.size();
        }
        return 0;
    }
    
    /**
     * Returns non-deleted messages of type 'MO' for the fingerprint. It never returns null: when
     * nothing matches, the result is a new empty list.
     */
    public List<Message> getAllInboundMessagesForConversation(String fingerprint) {
        List<Message> messages = list(Message.db.getDbFieldName("fingerprint") + " = ? AND " +
                Message.db.getDbFieldName("deleted") + " = 0 AND " +
                Message.db.getDbFieldName("type") + " = " + "'MO'",
                new String[] {fingerprint}, null);
        
        if (messages != null && !messages.isEmpty()) {
            return messages;
        }
        return new ArrayList<Message>();
    }
    
    @Override
    DataRowMapper.RowMapperSerializer getRowMapper() {
        return DataRowMapper.messageMapper;
    }
    
    @Override
    DatabaseUtil.DbInfo getDbInfo() {
        return Message.db;
    }
}
