/*
 * Static helpers for outbound messages. One builds a temporary message shown while sending, one
 * swaps in a longer text-attachment body, and two rewrite custom-field placeholder tokens in a
 * body, in either direction.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.content.Context;

import com.valdetec.texter.Constants;
import com.valdetec.texter.activities.main.v2.loader.TextAttachmentLoader;
import com.valdetec.texter.components.MessagingComponent;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.util.DynamicFields;
import com.valdetec.texter.util.MobileSdkHelperKt;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class MessageUtils {

    /**
     * Builds an outbound, read, visible, sending message with status TEMP and id -1, a fresh
     * random uuid, and a separate random externalId, so the two identifiers differ.
     */
    public static Message createTempMessage(final String phoneNumber,
                                            final String message,
                                            final String fingerprint,
                                            long operatorId, String firstName,
                                            final String attachmentKey) {
        Message m = new Message();

        m.firstName = firstName;
        m.address = phoneNumber;
        m.body = message;

        // isNotBlank rejects null, empty and whitespace-only values, leaving the fingerprint at
        // the Message default.
        if (StringUtils.isNotBlank(fingerprint)) {
            m.fingerprint = fingerprint;
        }

        String uuid = UUID.randomUUID().toString();
        m.uuid = uuid;
        m.id = -1L;

        m.read = true;
        m.deleted = false;

        // A null or empty key yields hasAttachments false with a null key, so an empty-string key
        // is never stored.
        if (attachmentKey != null && !attachmentKey.isEmpty()) {
            m.hasAttachments = true;
            m.attachmentKey = attachmentKey;
        } else {
            m.hasAttachments = false;
            m.attachmentKey = null;
        }

        m.visible = true;
        m.sending = true;
        m.date = new Date();
        m.type = MessagingComponent.MESSAGE_TYPE_OUTBOUND;

        m.statusCode = Message.MessageStatusCode.TEMP;

        m.externalId = UUID.randomUUID().toString();
        m.operatorId = operatorId;

        return m;
    }

    /**
     * Replaces the body only when the loaded attachment text is longer; for example, a
     * 10-character body and a 25-character attachment give the 25-character text. The body must be
     * non-null whenever attachment text is found.
     */
    public static void updateMessageBodyWithTextAttachments(Message message, Context context) {
        if (message.hasAttachments) {
            String text = TextAttachmentLoader.loadTextAttachment(context, message.id);
            if (text != null && message.body.length() < text.length()) {
                message.body = text;
            }
        }
    }

    /**
     * Only addresses beginning with "group" are rewritten, and always in the display direction.
     */
    public static void updateGroupMessageBodyWithCustomFields(Message message) {
        if (message.address.startsWith("group")) {
            message.body = updateMessageBodyWithCustomFields(message.body, false);
        }
    }

    /**
     * Returns the body unchanged when no customizations exist. Otherwise it takes dynamic field
     * names 12 and 13 (the end index is exclusive), which requires at least 14 names. Saving
     * replaces those names with Constants.dynamicCustomFields, and display does the reverse.
     * replaceEach pairs entries by index and requires both arrays to be the same length.
     */
    public static String updateMessageBodyWithCustomFields(String messageBody, boolean isMessageSave) {
        if (!MobileSdkHelperKt.customFieldCustomizationsExist()) return messageBody;

        String[] newDynamicFields = Arrays.copyOfRange(DynamicFields.getDynamicFieldNames(), 12, 14);

        return isMessageSave ?
                StringUtils.replaceEach(messageBody, newDynamicFields, Constants.dynamicCustomFields)
                : StringUtils.replaceEach(messageBody, Constants.dynamicCustomFields, newDynamicFields);
    }
}
