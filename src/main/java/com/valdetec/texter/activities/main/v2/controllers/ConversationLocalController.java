/*
 * Reads and writes conversation rows and their typing signals through the app's content resolver,
 * using table URIs from DataProvider.UriForTable. Conversation rows are matched by id, fingerprint
 * or address, and lookups that must be unique throw IllegalStateException when more than one row
 * matches. Typing signals live in a separate typing_signal table, one row per operator per
 * conversation, and are joined to operator rows when read back. The three signal writers take the
 * write lock from getLock(), and updateTypingOperators calls the other two while already holding
 * it.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.util.DatabaseUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections.CollectionUtils;

public class ConversationLocalController extends
		AbstractSynchronizedLocalController<Conversation> {
	
	public ConversationLocalController(Context context) {
		super(context);
	}

    @Override
    DataRowMapper.RowMapperSerializer<Conversation> getRowMapper() {
        return DataRowMapper.conversationMapper;
    }
	
	@Override
	DatabaseUtil.DbInfo getDbInfo() {
		return Conversation.db;
	}
	/**
	 * Stamps the conversation whose id matches with the current time in milliseconds as
	 * typing_date and with the operator id, stored as text. Returns the number of rows updated,
	 * which is 0 when no conversation has that id.
	 */
	public int updateTypingOperatorId(long conversationId, long operatorId) {
		String[] args = new String[] { Long.toString(conversationId) };
        ContentValues values = new ContentValues();
        values.put("typing_date", System.currentTimeMillis());
        values.put("typing_operator_id", Long.toString(operatorId));
        return getContext().getContentResolver().update(DataProvider.UriForTable(Conversation.db.getDbTableName()), values , "id = ?", args);
	}
	
	/**
	 * Sets group_name on every conversation with this fingerprint, so the count returned can be
	 * above 1.
	 */
	public int updateGroupNameByFingerprint(String fingerpring, String groupName) {
		String[] args = new String[] { fingerpring };
        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        return getContext().getContentResolver().update(DataProvider.UriForTable(Conversation.db.getDbTableName()), values , "fingerprint = ?", args);
	}
	
	/**
	 * Delete old typing events and create new with specified operators.
	 * If operators did not pass, it works just like deleteTypingEvents
	 * @param conversationId target conversation
	 * @param operatorsIds active operator ids
	 */
	public void updateTypingOperators(long conversationId, Collection<Long> operatorsIds) {
		// The write lock is held across both the delete and the insert, so no other caller of
		// these locked methods can run between them. deleteTypingEvents and addTypingEvents take
		// the same write lock again, so the lock from getLock() must let the holding thread
		// re-enter.
		Lock lock = getLock().writeLock();
		lock.lock();
		try {
			deleteTypingEvents(conversationId);
			// A null or empty collection returns here after the delete and leaves no typing rows.
			// This also keeps a null collection away from addTypingEvents, which calls size() on
			// it.
			if(CollectionUtils.isEmpty(operatorsIds)) {
				return;
			}
			addTypingEvents(conversationId, operatorsIds);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Inserts one typing_signal row per operator id in a single bulkInsert. operatorsIds must not
	 * be null, and an empty collection gives a zero-length array. event_date is read separately
	 * for each row, so rows in one batch can differ slightly.
	 */
	public void addTypingEvents(long conversationId, Collection<Long> operatorsIds) {
		Lock lock = getLock().writeLock();
		lock.lock();
		try {
			ContentValues[] valuesArray = new ContentValues[operatorsIds.size()];
			for (int i = 0; i < operatorsIds.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("conversation_id", conversationId);
				// CollectionUtils.get walks to position i, so the ids are taken in the
				// collection's iteration order.
				values.put("operator_id", Long.toString((Long)CollectionUtils.get(operatorsIds, i)));
				values.put("event_date", Long.toString(System.currentTimeMillis()));
				valuesArray[i] = values;
			}
			getContext().getContentResolver().bulkInsert(DataProvider.UriForTable("typing_signal"), valuesArray);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Removes all active typing events of specified conversation
	 * @param conversationId target conversation
	 * @return number of deleted rows
	 */
	public int deleteTypingEvents(long conversationId) {
		Lock lock = getLock().writeLock();
		lock.lock();
		try {
			return getContext().getContentResolver().delete(DataProvider.UriForTable("typing_signal"),
					"conversation_id = ? ",
					new String[] { Long.toString(conversationId) });
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Maps operator id to username for this conversation's signals that are younger than
	 * expiresInMills, or returns null, not an empty map, when there are none. With now = 1000000,
	 * an event_date of 900000 gives 100000 < 120000 and is kept, while 870000 gives 130000 and is
	 * dropped.
	 */
	public Map<Long, String> getActiveTypingOperators(long conversationId) {
		// Only typing events newer than this many milliseconds count as active
		long expiresInMills = 120000;
		// The whole select is passed as the selection, with "custom" as the only projection entry.
		// Columns are read by position: 0 is operator_id and 1 is u_name. Because of the left
		// join, a signal whose operator has no row in operator still appears, with a NULL u_name.
		String args = "select typing_signal.operator_id, o.u_name from typing_signal" +
				" left join operator o on typing_signal.operator_id = o.id " +
				"where typing_signal.conversation_id = " + Long.toString(conversationId) + " and "
				+ "(" + System.currentTimeMillis() + " - event_date" + " )<" + Long.toString(expiresInMills);
		final Cursor c = getContext().getContentResolver().query(DataProvider.UriForTable("typing_signal"),
				new String[] { "custom" },
				args, null, null);
		if(c.getCount() == 0) {
			c.close();
			return null;
		}
		Map<Long, String> operatorsIds = new HashMap<Long, String>(c.getCount());
		try {
			while(c.moveToNext()) {
				// If one operator has several active rows, each later row overwrites the earlier
				// entry, so the map keeps one entry per operator.
				operatorsIds.put(c.getLong(0), c.getString(1));
			}
		} finally {
			if(!c.isClosed()) {
				c.close();
			}
		}
		return operatorsIds;
	}
	
	/**
	 * Returns the single conversation with this fingerprint, or null when none match.
	 * String.valueOf turns a null fingerprint into the text "null", which is then matched.
	 */
	public Conversation getConversationByFingerprint(String fingerprint) throws IOException {
		List<Conversation> conversations = list("fingerprint = ?", new String[] { String.valueOf(fingerprint) }, null);
		
		if (CollectionUtils.isEmpty(conversations)) {
			return null;
		}
		if (conversations.size() == 1) {
			return conversations.get(0);

		} else {
			// this is a bad state
			throw new IllegalStateException("There should be only one conversation for fingerprint: " + fingerprint);
		}
	}

    /**
     * Sets the deleted flag instead of removing rows; getUnreadCount leaves such rows out through
     * its deleted = 0 condition.
     */
    public int markConversationDeletedByFingerprint(String fingerprint) {
        final ContentValues values = new ContentValues();
        values.put("deleted", true);

        return getContext().getContentResolver().update(
                DataProvider.UriForTable(Conversation.db.getDbTableName()),
                values,
                "fingerprint = ?",
                new String[]{fingerprint});
    }
    
    /**
     * Adds unreadCount over non-deleted conversations with a positive count. Conversations with 3
     * and 2 unread give 5, and no qualifying rows give 0.
     */
    public int getUnreadCount() {
    	List<Conversation> conversations = list("unread_count >0 AND deleted = 0", null, null);
        if (CollectionUtils.isEmpty(conversations)) {
            return 0;
        }

        int unreadCount = 0;
        for (Conversation conversation: conversations) {
            unreadCount += conversation.unreadCount;
        }

    	return unreadCount;
    }

    /**
     * Follows the same rule as getConversationByFingerprint, keyed on address: null for no match,
     * the row for one match, and IllegalStateException for more than one.
     */
    public Conversation getConversationByAddress(String address) {
    	List<Conversation> conversations = list("address = ?", new String[] { String.valueOf(address) }, null);
        if (CollectionUtils.isEmpty(conversations)) {
            return null;
        }
        if (conversations.size() != 1) {
            throw new IllegalStateException("There should be only one conversation for address: " + address);
        }
        return conversations.get(0);
    }

	public int getConversationsCount() {
		List<Conversation> conversations = list(null, null, null);
		if (CollectionUtils.isEmpty(conversations)) {
			return 0;
		}
		return conversations.size();
	}

	/**
	 * The updated-row count is discarded, so a fingerprint that matches nothing passes silently.
	 */
	public void updateConversationSignatureStatus(String fingerprint, boolean isEnable) {
		final ContentValues values = new ContentValues();
		values.put("is_signature_enabled", isEnable);

		getContext().getContentResolver().update(
				DataProvider.UriForTable(Conversation.db.getDbTableName()),
				values,
				"fingerprint = ?",
				new String[] {fingerprint});
	}
}
