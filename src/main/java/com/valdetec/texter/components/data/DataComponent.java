/*
 * Declares the data-access contract for conversations, messages, contacts, scheduled messages and
 * attachments. Rows are keyed by account id, by conversation fingerprint or by message uuid. The
 * contract also covers a set of unread message ids and no-argument debug dumps for each table.
 */
package com.valdetec.texter.components.data;

import com.valdetec.framework.Application;
import com.valdetec.framework.Plugin;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.framework.AndroidTexterConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Extends Plugin, parameterised with the Application built on AndroidTexterConfiguration, so an
 * implementation is a plugin of that application type.
 */
public interface DataComponent extends Plugin<Application<AndroidTexterConfiguration>> {

    void clearDatabaseForNewUser();

    //Performance
    Set<Long> getIdsUnreadMessages(long conversationId, String conversationUuid);

	//Convenience

	void appendConversation(Conversation conversation);

	void appendContact(Contact contact);

	void appendMessage(Message message);

	void appendScheduledMessage(ScheduledMessage scheduledMessage);

	/**
	 * Bulk variants take a whole collection in one call, alongside the single-row append methods
	 * above.
	 */
	void bulkInsertMessage(Collection<Message> messages);

	void bulkInsertConversation(Collection<Conversation> conversations);

	void bulkInsertScheduledMessage(Collection<ScheduledMessage> scheduledMessages);

	void appendMessageAttachment(MessageAttachment messageAttachment);

	/**
	 * Conversation listings are scoped to one account id; the Paging form adds a page size and a
	 * page number.
	 */
	List<Conversation> listConversations(long accountId);
	List<Conversation> listConversationsPaging(long accountId, int perPage, int page);
	List<Conversation> listUnreadConversations(long accountId);

	int updateConversation(Conversation conversation);

	void updateConversations(List<Conversation> conversations);

	/**
	 * Messages are found by account id together with a conversation fingerprint; the paging
	 * overloads below drop one of those two keys.
	 */
	List<Message> listMessages(long accountId, String conversationFingerprint);
	List<Message> listMessagesPaging(long accountId, String conversationFingerprint, int perPage, int page);

	List<Message> listMessagesPaging(long accountId, int perPage, int page);

	List<Message> listMessagesPaging(String conversationFingerprint, int perPage, int page);

	List<Contact> listContacts(long accountId);
	List<Contact> listContactsPaging(long accountId, int perPage, int page);

	List<MessageAttachment> listMessageAttachments(long messageId);

	int updateMessage(Message message);
    int updateConversationByDatabaseId(Conversation conversation);
    int updateMessageAttachment(MessageAttachment messageAttachment);

    /**
     * Takes the old and the new fingerprint in one call, since messages are looked up by
     * conversation fingerprint (see listMessages).
     */
    void updateMessageFingerprints(String oldFingerprint, String newFingerprint);
    int markConversationAndMessagesReadByFingerprint(String conversationFingerprint);
    int markMessageReadByUuid(String messageUuid);

	int updateScheduledMessage(ScheduledMessage scheduledMessage);


	int updateContact(Contact contact);

	void deleteConversationByFingerprint(String oldFingerprint);

	int deleteMessagesByFingerprint(String conversationFingerprint);

	void deleteMessageByUuid(String messageUuid);

	void deleteContactById(long id);

	//Database Debug functions
	void debugMessageDatabase();
	/**
	 * Each debug method takes no arguments and returns nothing.
	 */
	void debugConversationDatabase();
	void debugContactDatabase();
	void debugReliableDeliveryWorkDatabase();
	void debugMessageAttachmentDatabase();

	void debugUserDatabase();
}
