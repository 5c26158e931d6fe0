/*
 * Loads the attachments of one message, keyed by message id, for the shared list loader. Local
 * reads come from the configuration's data store. Cloud reads go through the injected message
 * controller and are converted to local DTOs. Fetched attachments are saved one at a time through
 * the local attachment controller. Paging is switched off, no query limits are set, and failures
 * on the cloud path give null instead of an exception.
 */
package com.valdetec.texter.components.data.listloader;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.activities.main.v2.controllers.MessageAttachmentLocalController;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.webclient2.MessageController;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;

public class MessageAttachmentListLoaderComponent extends ListLoaderComponent<Long, MessageAttachment> {
    private static final String TAG = MessageAttachmentListLoaderComponent.class.getSimpleName();

    @Inject
    @Singleton
    @Named("messageAttachmentLocalController")
    private MessageAttachmentLocalController messageAttachmentLocalController;

    @Inject
    @Singleton
    @Named("messageController")
    private MessageController messageController;

    public MessageAttachmentListLoaderComponent() {
        super(1000, 1000, "/account/messageattachment/load", 86400000000L);
    }

    /**
     * accountId is not used; attachments are looked up by message id alone.
     */
    @Override
    protected List<MessageAttachment> queryLocal(long accountId, Long messageId) {
        AndroidTexterConfiguration config = this.parent.configuration;
        return config.data.listMessageAttachments(messageId);
    }

    @Override
    protected List<MessageAttachment> queryLocalPaging(long accountId, Long messageId, int offset, int limit) {
        // Returns a new empty list; useLocalDatabasePaging below returns false for this loader.
        return new ArrayList<>();
    }

    @Override
    protected void updateValuesLocally(List<MessageAttachment> newValues, Long key) {
        // Each attachment is saved separately via saveWOHeight, with no bulk path or comparison
        // against stored rows, unlike the message and operator loaders.
        for (MessageAttachment newValue : newValues) {
            messageAttachmentLocalController.saveWOHeight(newValue);
        }
    }

    /**
     * sessionKey, accountId, offset and limit are ignored: the whole attachment list for the
     * message is fetched in one call.
     */
    @Override
    protected List<MessageAttachment> queryCloud(String sessionKey, Long accountId, String deviceId, Long messageId, int offset, int limit) {
        List<com.valdetec.webclient2.dto.MessageAttachment> messageAttachmentList = null;

        try {
            AndroidTexterConfiguration config = this.parent.configuration;
            messageAttachmentList = this.messageController.getMessageAttachments(config.context, deviceId, messageId);
        } catch (Exception e) {
            // Any exception from the remote call is logged and reported to Crashlytics, leaving
            // the list null so the method falls through to return null.
            Log.e(TAG, "Failed to load message attachments", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // A null or empty remote list and a failed conversion both end in null, so callers get
        // null rather than an empty list when nothing was fetched.
        if (messageAttachmentList != null && !CollectionUtils.isEmpty(messageAttachmentList)) {

            try {
                return DtoConversionUtilities.convertMessageAttachmentList(messageAttachmentList);
            } catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    protected String generatePreferencesKey(String cookie, Long accountId, String deviceId, Long category) {
        // category must be non-null since longValue is called on it; e.g. device "d1", message 42,
        // cookie "c", account 7 give "messages_attachments_last_queried_d1_42_c_7".
        return "messages_attachments_last_queried_" + deviceId + "_" + category.longValue() + "_" + cookie + "_" + accountId;
    }

    @Override
    protected Integer getCloudQueryLimit(Long key) {
        // null here and in the local limit below means no limit is returned for any key.
        return null;
    }

    @Override
    protected Integer getLocalDatabaseQueryLimit(Long key) {
        return null;
    }

    @Override
    protected boolean useLocalDatabasePaging() {
        return false;
    }
}
