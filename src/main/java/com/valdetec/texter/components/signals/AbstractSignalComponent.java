package com.valdetec.texter.components.signals;

import android.util.Log;

import com.valdetec.framework.pubsub.EventData;
import com.valdetec.texter.activities.main.v2.controllers.MessageLocalController;
import com.valdetec.texter.activities.main.v2.messaging.MessageUtils;
import com.valdetec.texter.components.AbstractComponent;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.util.ConversationUtils;
import com.valdetec.texter.util.MobileSdkHelperKt;
import com.valdetec.webclient2.dto.Contact;
import com.valdetec.webclient2.dto.Conversation;
import com.valdetec.webclient2.dto.Message;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Base for components that turn cloud DTOs into local ones, store them when the device ID matches,
 * and publish the result.
 */
public abstract class AbstractSignalComponent extends AbstractComponent {
    private static final String TAG = AbstractSignalComponent.class.getSimpleName();
    /**
     * This lock is static, so message and conversation writes are serialized across every subclass
     * instance, not just within one component.
     */
    public static final Object conversationSignalSemaphoreLock = new Object();

    @Inject
    @Named("messageLocalController")
    @Singleton
    private MessageLocalController messageLocalController;

    /**
     * Upserts one cloud message. With an external ID it tries a match by that ID, then
     * updateMessage, then inserts; without one it skips the external-ID lookup.
     */
    void handleMessageSignal(Message cloudMessage) {
        // BEGIN MESSAGE PROCESSING
        final com.valdetec.texter.dto.Message message = DtoConversionUtilities.convertMessage(getContext(), cloudMessage);

        // Only pay attention to the message if the registered device ID
        // matches the device ID of the signal.  Otherwise, we don't want
        // to accept it.
        if (getDeviceId(getContext()) == message.deviceId) {
            boolean isNew = false;
            boolean updated = false;

            synchronized (conversationSignalSemaphoreLock) {
                // Body changes are applied before saving, so the stored row holds the final text.
                MessageUtils.updateMessageBodyWithTextAttachments(message, getContext());
                if (MobileSdkHelperKt.customFieldCustomizationsExist()) {
                    MessageUtils.updateGroupMessageBodyWithCustomFields(message);
                }
                // If this message has already been inserted to database we need to remove all of it`s attachments from the cache
                if (message.externalId != null && !message.externalId.trim().isEmpty()){
                    // Any cached attachment file for this external ID is removed before the row is
                    // rewritten. A failed delete is only logged, and processing goes on.
                    String attachmentsString = messageLocalController.readLocalAttachment(message.externalId);
                    if(attachmentsString != null && !attachmentsString.isEmpty()){
                        File file = new File(attachmentsString);
                        if(!file.delete()){
                            Log.e(TAG, "Can't delete attachment");
                        }
                    }

                    // This lock is taken while holding conversationSignalSemaphoreLock.
                    // processSessions already holds the same lock when it calls here, so a second
                    // lock() from that thread has to succeed.
                    Lock messageLock = messageLocalController.getMessageLock();
                    messageLock.lock();

                    try{
                        // A return of 0 means no row matched, so processing moves on to the next
                        // lookup.
                        if(parent.configuration.data.updateMessageByExternalId(message) == 0){
                            if(parent.configuration.data.updateMessage(message) == 0){
                                Log.d(TAG, "Inserting message to db");
                                parent.configuration.data.appendMessage(message);
                                isNew = true;
                            }
                        } else {
                            // updated is true only for a match by external ID. A match through
                            // updateMessage leaves both flags false.
                            updated = true;
                        }
                    } finally {
                        messageLock.unlock();
                    }

                    Log.d(TAG, cloudMessage.toString());
                    Log.d(TAG, "Processed new messageid " + message.id + ", status=" + message.statusCode + " as Sent, firing signal to update interface");

                    // Publish "done" signal
                    parent.publish("/done/signal/message/receive", message.id, message.fingerprint, message.address, updated, message.statusCode, isNew, message.type);
                } else {
                    // Without an external ID, the done signal passes isNew in both the updated and
                    // isNew positions.
                    Lock messageLock = messageLocalController.getMessageLock();
                    messageLock.lock();

                    try{
                        if(parent.configuration.data.updateMessage(message) == 0){
                            parent.configuration.data.appendMessage(message);
                            isNew = true;
                        }
                    } finally {
                        messageLock.unlock();
                    }

                    // Publish "done" signal
                    parent.publish("/done/signal/message/receive", message.id, message.fingerprint, message.address, isNew, message.statusCode, isNew, message.type);
                }
            }

            // Publish a signal to force the attachments to load, if this message contains any
            if (message.hasAttachments && !message.read && !message.deleted) {
                // This runs outside the lock, and only for unread, undeleted messages that have
                // attachments.
                parent.publish("/account/messageattachment/load/cloud/force", message.id);
            }

        } else {
            // Messages for another device are logged and dropped.
            Log.d(TAG, "Message: Unsupported Device ID! (" + getDeviceId(getContext()) + ", " + message.deviceId + ") (" + message.address + ")");
        }
        // END MESSAGE PROCESSING
    }

    /**
     * Upserts one cloud conversation. A null conversion is dropped silently.
     */
    void handleConversationSignal(Conversation cloudConversation) {
        // BEGIN CONVERSATION PROCESSING
        final com.valdetec.texter.dto.Conversation conversation = DtoConversionUtilities.convertConversation(getContext(), cloudConversation);

        if(conversation == null) {
            return;
        }

        // Only pay attention to the message if the registered device ID
        // matches the device ID of the signal.  Otherwise, we don't want
        // to accept it.
        if (getDeviceId(getContext()) == conversation.deviceId) {
            MobileSdkHelperKt.updateCustomFieldData();
            if (MobileSdkHelperKt.customFieldCustomizationsExist()) {
                ConversationUtils.updateGroupConversationWithCustomFields(conversation, ConversationUtils.getDynamicFieldReplacements());
            }
            // Initialize the updated stamp for this update to the current time
            conversation.lastUpdated = new Date();

            // Save the item.  We'll use this later.
            synchronized (conversationSignalSemaphoreLock) {
                // lastUpdated holds the local receive time, not a cloud value. The row is updated
                // first and inserted only when no row matched.
                if (parent.configuration.data.updateConversation(conversation) == 0)
                    parent.configuration.data.appendConversation(conversation);
            }

            // Publish a signal that we have a new, full conversation object
            parent.publish("/signal/conversation/receive", conversation);
        } else {
            Log.d(TAG, "Conversation: Unsupported Device ID! (" + getDeviceId(getContext()) + ", " + conversation.deviceId + ") (" + conversation.address + ")");
        }
        // END CONVERSATION PROCESSING
    }

    /**
     * Deletes or upserts one cloud contact. Unlike messages and conversations, this takes neither
     * the shared lock nor the message lock.
     */
    void handleContactSignal(Contact cloudContact) {
        final com.valdetec.texter.dto.Contact contact = DtoConversionUtilities.convertContact(getContext(), cloudContact);

        // Only pay attention to the message if the registered device ID
        // matches the device ID of the signal.  Otherwise, we don't want
        // to accept it.
        if (getDeviceId(getContext()) == contact.deviceId) {
            //BEGIN DELETE CONTACT PROCESSING
            if (cloudContact.isDeleted()) {
                parent.configuration.data.deleteContactById(contact.getId());
                // The delete signal carries the converted contact, which has already been removed
                // from storage.
                parent.publish("/signal/contact/delete", contact);
            } else {
                //BEGIN SAVE CONTACT PROCESSING
                // Save the item.  We'll use this later.
                if (parent.configuration.data.updateContact(contact) == 0)
                    parent.configuration.data.appendContact(contact);

                // Publish a signal that we have a new, full contact object
                final EventData eventData = new EventData(Arrays.asList(contact));
                // Receivers get the contact wrapped in a one-item list.
                parent.publish("/signal/contact/receive", eventData);
            }
        } else {
            Log.d(TAG, "Contact: Unsupported Device ID! (" + getDeviceId(getContext()) + ", " + contact.deviceId + ") (" + contact.address + ")");
        }
    }
}
