/*
 * Loads messages for a category key, where null means nothing, the CORKBOARD_FINGERPRINT key means
 * the account-wide list, and any other string is a conversation. Local reads page through the
 * configuration's data store. Cloud reads go through the injected message controller, convert the
 * remote set to local messages, and rewrite bodies with text attachments and, when custom-field
 * customizations exist, group custom fields. Fetched messages are written back by one bulk insert
 * when none match stored rows, otherwise by update-then-append per message. Cloud failures are
 * caught and turned into null.
 */
package com.valdetec.texter.components.data.listloader;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.activities.main.v2.messaging.MessageUtils;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.texter.util.MobileSdkHelperKt;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.CollectionUtil;
import com.valdetec.webclient2.MessageController;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;

public class MessageListLoaderComponent extends ListLoaderComponent<String, Message> {
	/**
	 * Sentinel category compared by equals throughout; matching it switches from per-conversation
	 * queries to account-wide ones and is the only key given a 500-row limit.
	 */
	public static String CORKBOARD_FINGERPRINT = "CORKBOARD";

	@Inject
	@Singleton
	@Named("messageController")
	private MessageController messageController;

	public MessageListLoaderComponent() {
		super(40, 100, "/account/message/load", 1000L * 60 * 60 * 24 * 2);
	}

	@Override
	protected List<Message> queryLocal(long accountId, String category) {
		// A null category short-circuits to an empty list without touching storage.
		if(category == null) {
			return new ArrayList<Message>();
		} else if (category.equals(CORKBOARD_FINGERPRINT)) {
			AndroidTexterConfiguration config = this.parent.configuration;

			// Corkboard reads here take only the first 200 rows from offset 0.
			return config.data.listMessagesPaging(accountId, 0, 200);
		} else {
			AndroidTexterConfiguration config = this.parent.configuration;

			return config.data.listMessages(accountId, category);
		}
	}

	@Override
	protected List<Message> queryLocalPaging(long accountId, String category, int offset, int limit) {
		if (category == null) {
			return new ArrayList<Message>();
		} else if (category.equals(CORKBOARD_FINGERPRINT)) {
			AndroidTexterConfiguration config = this.parent.configuration;

			return config.data.listMessagesPaging(accountId, offset, limit);
		} else {
			AndroidTexterConfiguration config = this.parent.configuration;

			return config.data.listMessagesPaging(accountId, category, offset, limit);
		}
	}

	@Override
	protected void updateValuesLocally(List<Message> newValues, String category) {
		// Null or empty input writes nothing.
		if (CollectionUtil.isNullOrEmpty(newValues)) {
			return;
		}

		// A copy, so removeAll below leaves newValues intact for the write step.
		List<Message> newMessages = new ArrayList<Message>(newValues);

		List<Message> storedMessages;
		if (CORKBOARD_FINGERPRINT.equals(category)) {
			// Up to 10000 stored rows are loaded for comparison; the corkboard case passes the
			// device id from SessionSaver, the conversation case passes the category.
			storedMessages = this.parent.configuration.data.listMessagesPaging(
					SessionSaver.getInstance(this.parent.configuration.context).getDeviceId(),
					0, 10000);
		} else {
			storedMessages = this.parent.configuration.data.listMessagesPaging(category, 0, 10000);
		}

		if (CollectionUtils.isNotEmpty(storedMessages)) {
			// removeAll drops every new message equal to a stored one, so the size check below
			// holds only when nothing matched; e.g. 40 fetched with 3 already stored leaves 37,
			// sizes differ, and the per-message path runs.
			newMessages.removeAll(storedMessages);
		}

		// We are dealing with the scenario were all of these are new,
		// This means a bulk insert is sensible.
		if (newMessages.size() == newValues.size()) {
			AndroidTexterConfiguration config = this.parent.configuration;

			config.data.bulkInsertMessage(newValues);
		} else {
			// On this path every message is tried as an update first, and only a zero affected-row
			// count leads to appendMessage.
			for (Message newValue : newValues) {
				AndroidTexterConfiguration config = this.parent.configuration;
				int affectedRows = config.data.updateMessage(newValue);

				// If an UPDATE was performed, then we can skip this insert.
				if (affectedRows == 0) {
					// This is a new message!!
					// TODO: what about groups??
					config.data.appendMessage(newValue);
				}
			}
		}
	}

	@Override
	protected List<Message> queryCloud(String sessionKey, Long accountId, String deviceId, String category, int offset, int limit) {

		// A null category yields an empty list, while a failed fetch below yields null.
		if (category == null) {
			return new ArrayList<Message>();
		} else if (CORKBOARD_FINGERPRINT.equals(category)) {
			try {

				// messageList catches Exception internally and returns null itself on failure.
				return messageList(accountId, deviceId, offset, limit);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {

				// listConversationMessages lets exceptions propagate; they are printed here and
				// the method falls through to null.
				return listConversationMessages(accountId, deviceId, category, offset, limit);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	protected String generatePreferencesKey(String cookie, Long accountId, String deviceId, String category) {
		// Unlike the attachment key, a null category is concatenated as "null" instead of
		// throwing.
		return "messages_last_queried_" + deviceId + "_" + category + "_" + cookie + "_" + accountId;
	}

	public List<Message> messageList(Long accountId, String deviceId, int offset, int limit) {
		try {
			AndroidTexterConfiguration config = this.parent.configuration;

			java.util.Set<com.valdetec.webclient2.dto.Message> wcs =
					this.messageController.list(config.context, accountId, deviceId, offset, limit);

			List<Message> messages = DtoConversionUtilities.convertMessageList(config.context, wcs);
			
			// Both fetch methods post-process the same way: with customizations, bodies get text
			// attachments and group custom fields; otherwise text attachments only.
			if(MobileSdkHelperKt.customFieldCustomizationsExist()) {
				updateMessageList(messages);
			} else {
				updateMessageListWithTextAttachments(messages);
			}
			return messages;
		} catch (Exception ex) {
			// Errors from the remote call, conversion or body rewriting are logged to Crashlytics
			// and become a null result.
			FirebaseCrashlytics.getInstance().log("==X Failed to list messages");
			FirebaseCrashlytics.getInstance().recordException(ex);
		}

		return null;
	}

	public List<Message> listConversationMessages(Long accountId, String deviceId, String category, int offset, int limit) throws Exception {
		AndroidTexterConfiguration config = this.parent.configuration;

		java.util.Set<com.valdetec.webclient2.dto.Message> wcs =
				this.messageController.list(config.context, accountId, deviceId, category, offset, limit);

		List<Message> messages = DtoConversionUtilities.convertMessageList(config.context, wcs);

		if(MobileSdkHelperKt.customFieldCustomizationsExist()) {
			updateMessageList(messages);
		} else {
			updateMessageListWithTextAttachments(messages);
		}
		return messages;
	}

	private void updateMessageListWithTextAttachments(List<Message> messages) {
		Context context = this.parent.configuration.context;

		for(Message message : messages){
			MessageUtils.updateMessageBodyWithTextAttachments(message, context);
		}
	}

	private void updateMessageList(List<Message> messages) {
		Context context = this.parent.configuration.context;

		for(Message message : messages){
			// Text attachments are applied before custom fields for each message.
			MessageUtils.updateMessageBodyWithTextAttachments(message, context);
			MessageUtils.updateGroupMessageBodyWithCustomFields(message);
		}
	}

	@Override
	protected Integer getCloudQueryLimit(String key) {
		if (key == null) {
			return null;
		}

		// Only the corkboard key gets a limit of 500; conversations and null get null. The local
		// database limit below follows the same rule.
		if (key.equals(CORKBOARD_FINGERPRINT)) {
			return 500;
		}

		return null;
	}

	@Override
	protected Integer getLocalDatabaseQueryLimit(String key) {
		if (key == null) {
			return null;
		}

		if (key.equals(CORKBOARD_FINGERPRINT)) {
			return 500;
		}

		return null;
	}

	@Override
	protected boolean useLocalDatabasePaging() {
		return true;
	}
}
