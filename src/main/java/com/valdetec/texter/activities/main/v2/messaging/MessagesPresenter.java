/*
 * Creates outbound messages and writes them to the local message store through a
 * MessageLocalController taken from the RoboGuice injector. One-to-one sends build a temporary
 * message through MessageUtils, using a display name from the supplied converter. Group sends
 * build the message here. Both kinds then insert the message and copy the returned local id into
 * it before handing it back. Every insert and update holds the lock the controller hands out, so
 * these writes are serialized with any other code that takes that same lock.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.content.Context;
import android.util.Log;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valdetec.texter.activities.main.v2.controllers.MessageLocalController;
import com.valdetec.texter.activities.main.v2.converter.ContactNameConverter;
import com.valdetec.texter.components.MessagingComponent;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.util.SessionSaver;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.StringUtils;

import roboguice.RoboGuice;

public class MessagesPresenter {

    private static final String TAG = MessagesPresenter.class.getSimpleName();

    /**
     * Looked up by the name "messageLocalController", so the injector needs a binding under
     * exactly that name.
     */
    private MessageLocalController messageLocalController;
    /**
     * Read once in the constructor, so a later change of operator in the session does not reach an
     * existing presenter.
     */
    private long operatorId;
    private ContactNameConverter contactNameConverter;
    private String activeAccountRegionCode = "";

    public MessagesPresenter(Context context, ContactNameConverter converter) {
        activeAccountRegionCode = SessionSaver.getInstance(context).getRegionCode();
        messageLocalController = MessagesPresenter.this.getInjectedController(MessageLocalController.class, "messageLocalController", context);
        operatorId = SessionSaver.getInstance(context).getOperatorId();
        contactNameConverter = converter;
    }

    /**
     * The contact name is resolved before the message is built, so the stored row already carries
     * it. The returned object has _id set from the insert.
     */
    public Message sendMessage(String address, String body, String fingerprint, String externalId) {
        String contactName = contactNameConverter.convert(address);
        Message messageDto = MessageUtils.createTempMessage(address, body, fingerprint, operatorId, contactName, externalId);

        // The lock belongs to the controller, not to this presenter, so holding it excludes every
        // caller that takes the same lock. The finally block releases it even if insert throws.
        Lock messagesLock = messageLocalController.getMessageLock();
        messagesLock.lock();
        try {
            // insert returns a long, and the cast narrows it to int, so a value above the int
            // range would wrap.
            messageDto._id = (int) messageLocalController.insert(messageDto);
            Log.d("SEND_MESSAGE","Prepare new message");
        } finally {
            messagesLock.unlock();
        }

        return messageDto;
    }

    /**
     * Uses the same insert-under-lock sequence as sendMessage. The message is built locally, and
     * no contact name is resolved for a group.
     */
    public Message sendGroupMessage(long groupId, String body, String fingerprint, String attachmentKey) {
        Message message = createTempGroupMessage(groupId, body, fingerprint, attachmentKey);
        Lock messagesLock = messageLocalController.getMessageLock();
        messagesLock.lock();
        try {
            message._id = (int) messageLocalController.insert(message);
        } finally {
            messagesLock.unlock();
        }

        return message;
    }

    /**
     * Builds an outbound, already-read message in TEMP status addressed to the group; for example,
     * groupId 42 gives the address "group:/42".
     */
    private Message createTempGroupMessage(long groupId, String messageBody, String fingerprint, String attachmentKey) {
        Message message = new Message();
        message.address = "group:/" + groupId;
        message.body = messageBody;

        // A blank fingerprint (null, empty or whitespace only) leaves the field at whatever the
        // Message constructor set.
        if(StringUtils.isNotBlank(fingerprint)) {
            message.fingerprint = fingerprint;
        }

        message.uuid = UUID.randomUUID().toString();
        // id stays -1 here; the local row id goes into _id after the insert, not into this field.
        message.id = -1;
        message.read = true;
        message.deleted = false;

        // A null key and an empty key both mean no attachment, and the stored key is then null
        // rather than an empty string.
        if (attachmentKey == null || attachmentKey.isEmpty()) {
            message.hasAttachments = false;
            message.attachmentKey = null;
        } else {
            message.hasAttachments = true;
            message.attachmentKey = attachmentKey;
        }

        message.visible = true;
        message.sending = true;
        message.date = new Date();
        message.type = MessagingComponent.MESSAGE_TYPE_OUTBOUND;
        message.statusCode = Message.MessageStatusCode.TEMP;
        // externalId gets its own random UUID, separate from uuid above; in sendMessage the caller
        // passes it in instead.
        message.externalId = UUID.randomUUID().toString();
        message.operatorId = operatorId;

        return message;
    }

    /**
     * Builds an outbound, sending, read message with no address, operator id or local row id, and
     * does not store it.
     */
    public Message getConfiguredMessage(String fingerprint, String message) {
        Message newMessage = new Message();

        newMessage.id = -1;
        newMessage.sending = true;
        newMessage.read = true;
        newMessage.deleted = false;
        newMessage.body = message;
        newMessage.date = new Date();
        newMessage.uuid = UUID.randomUUID().toString();
        newMessage.type = MessagingComponent.MESSAGE_TYPE_OUTBOUND;
        newMessage.hasAttachments = false;
        newMessage.fingerprint = fingerprint;
        newMessage.errorDescription = "-1";

        return newMessage;
    }

    /**
     * Writes the message back through updateByLocalDbId under the same controller lock used for
     * inserts, so it cannot interleave with an insert made by this class.
     */
    public void updateMessage(Message messageDto) {
        Lock messagesLock = messageLocalController.getMessageLock();
        messagesLock.lock();
        try {
            messageLocalController.updateByLocalDbId(messageDto);
        } finally {
            messagesLock.unlock();
        }
    }

    private <T> T getInjectedController(Class<T> type, String name, Context context) {
        Key<T> key = Key.get(type, Names.named(name));
        return RoboGuice.getInjector(context).getInstance(key);
    }
}
