/*
 * Replaces custom field tokens in group conversation previews with display labels built from the
 * SDK customizations.
 */
package com.valdetec.texter.util;

import com.valdetec.texter.Constants;
import com.valdetec.texter.dto.Conversation;

import org.apache.commons.lang.StringUtils;

public class ConversationUtils {

    public static void updateGroupConversationWithCustomFields(Conversation groupConversation, String[] dynamicFields) {
        // Only conversations whose address starts with "group" change.
        // Constants.dynamicCustomFields and dynamicFields are matched by position, so they need
        // equal lengths.
        if (groupConversation.address.startsWith("group")) {
            groupConversation.lastMessageBody = StringUtils.replaceEach(groupConversation.lastMessageBody, Constants.dynamicCustomFields, dynamicFields);
        }
    }

    public static String[] getDynamicFieldReplacements() {
        // Each name is wrapped in brackets, with a default label when its customization is absent.
        // Index 0 replaces the first token of Constants.dynamicCustomFields and index 1 the
        // second.
        String firstCustomName = MobileSdkHelperKt.getCustomField1Customization() != null ? "[" + MobileSdkHelperKt.getCustomField1Customization().getCustomName() + "]" : "[Custom Field 1]";
        String secondCustomName = MobileSdkHelperKt.getCustomField2Customization() != null ? "[" + MobileSdkHelperKt.getCustomField2Customization().getCustomName() + "]" : "[Custom Field 2]";

        return new String[]{firstCustomName, secondCustomName};
    }
}
