/*
 * Looks up and saves attachment rows through the inherited list and save. Rows are keyed by
 * message id, by message id plus storage key, or by scheduled message id plus storage key.
 * getAllMessageAttachmentIdsByFingerprint instead runs its own join against messages to collect
 * image attachment ids for one fingerprint.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.util.DatabaseUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class MessageAttachmentLocalController extends AbstractSynchronizedLocalController<MessageAttachment> {

    public MessageAttachmentLocalController(Context context) {
    	super(context);
    }
    
    public List<MessageAttachment> list(long messageId) {
		return list("message_id = ? ", 
				new String[] { Long.toString(messageId) }, null);
	}
    
    /**
     * Both values must match; this pair is the same selection that save and saveWOHeight use.
     */
    public List<MessageAttachment> list(long messageId, String storageKey) {
		return list("message_id = ? AND storage_key = ?", 
				new String[] { Long.toString(messageId), storageKey }, null);
	}
    
    @Override
    DataRowMapper.RowMapperSerializer getRowMapper() {
    	return DataRowMapper.messageAttachmentMapper;
    }

    public MessageAttachment get(long id) {
        List<MessageAttachment> attachments = list("id = ? ",
                new String[] { Long.toString(id) }, null);

        if(CollectionUtils.isNotEmpty(attachments)) {
        	return attachments.get(0);
        }
        
        return null;
    }

    /**
     * Returns the ids of image attachments on messages with this fingerprint that have
     * attachments, are not deleted and are visible, newest message first. Returns null if the
     * resolver gives no cursor, and an empty array if nothing matches.
     */
    public long[] getAllMessageAttachmentIdsByFingerprint(String fingerprint) {

        // sqlEscapeString quotes the fingerprint and doubles any single quote inside it, and a
        // null fingerprint becomes the quoted text "null". LIKE '%image/%' matches any mime type
        // containing image/, such as image/png.
        final String localQuery = "select attachments.id from attachments " +
                "inner join messages ON attachments.message_id = messages.id " +
                "where messages.fingerprint = " + DatabaseUtils.sqlEscapeString(String.valueOf(fingerprint)) + " AND messages.has_attachments AND NOT messages.deleted AND messages.visible AND attachments.mime_type LIKE '%image/%' ORDER BY messages.date DESC";

        Cursor c = getContext().getContentResolver().query(DataProvider.UriForTable("attachments"),
                new String[] { "custom" },
                localQuery,  /* Query */
                null, /* Arguments to go with it */
                null
        );

        if (c == null) {
            return null;
        }

        // The array is sized from the row count before the loop, which then fills each slot once,
        // in cursor order.
        long[] ids = new long[c.getCount()];

        try {
            int i = 0;
            while (c.moveToNext()) {
                ids[i] = c.getLong(c.getColumnIndex("id"));
                i++;
            }
        } finally {
            c.close();
        }

        return ids;
    }

    
	public int save(MessageAttachment messageAttachment) {
		return save(messageAttachment, "message_id = ? and storage_key = ?",
				new String[] { Long.toString(messageAttachment.messageId),
					messageAttachment.storageKey});
	}

    /**
     * Keys the save on scheduled_message_id and storage_key instead of message_id.
     */
    public int saveScheduledMessageAttachment(MessageAttachment messageAttachment) {
        return save(messageAttachment, "scheduled_message_id = ? and storage_key = ?",
                new String[] { messageAttachment.scheduledMessageId,
                        messageAttachment.storageKey});
    }
    
    /**
     * Keeps the height already stored for this message id and storage key. When such a row exists,
     * its height is copied onto messageAttachment before the save and overwrites the incoming
     * value; otherwise the incoming height is saved as given.
     */
    public int saveWOHeight(MessageAttachment messageAttachment) {

    	List<MessageAttachment> list = list(messageAttachment.messageId, messageAttachment.storageKey);
    	
    	if(list != null && list.size() > 0) {
    		
    		MessageAttachment attachment = list.get(0);

    		messageAttachment.height = attachment.height;
    		// Save (Update)
    		return save(messageAttachment, "message_id = ? and storage_key = ?",
    				new String[] { Long.toString(messageAttachment.messageId),
    					messageAttachment.storageKey});
    	}
    	
    	// Save (Insert)
    	return save(messageAttachment, "message_id = ? and storage_key = ?",
    			new String[] { Long.toString(messageAttachment.messageId),
    				messageAttachment.storageKey});

    }

	@Override
	DatabaseUtil.DbInfo getDbInfo() {
		return MessageAttachment.db;
	}

}
