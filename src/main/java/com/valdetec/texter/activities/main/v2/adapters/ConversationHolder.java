package com.valdetec.texter.activities.main.v2.adapters;

import android.content.Context;
import android.database.Cursor;

import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.converter.ContactNameConverter;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.TexterStringUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One row of the conversation list: a conversation plus what the list query joins in, the last
 * replying operator and the contact's blocked and opt-out flags.
 */
public class ConversationHolder extends Conversation {

    /**
     * Public copies of the typing state, which Conversation keeps private; the date is in epoch
     * milliseconds, 0 when unknown.
     */
    public long typingOperatorId;
    public long typingDate;
    public String typingOperatorUserName;

    /**
     * User name of the operator who replied last; blank when no operator replied.
     */
    public String operator;
    private String operatorDisplayName;
    private String operatorFirstName;
    private String operatorLastName;

    public boolean blocked;
    public boolean optout;

    /**
     * Wait-time state: 0 shows the last message date; any other level shows minMoMessageDate (epoch
     * milliseconds) in the level's colours.
     */
    public int urgencyLevel;
    public long minMoMessageDate;

    /**
     * Maps a row of the conversation list query: conversations.* plus the last operator's names
     * and the contact's flags.
     */
    public static ConversationHolder mapCursorFromJoinQuerry(Context context, Cursor cursor) {
        Conversation conversation = DataRowMapper.conversationMapper.mapRow(cursor);
        ConversationHolder holder = new ConversationHolder();

        holder._id = conversation._id;
        holder.setId(conversation.getId());
        holder.deviceId = conversation.deviceId;
        holder.version = conversation.version;
        holder.address = conversation.address;
        holder.contacts = conversation.contacts;
        holder.isNew = conversation.isNew;
        holder.lastUpdated = conversation.lastUpdated;
        holder.lastMessageBody = conversation.lastMessageBody;
        holder.lastMessageDate = conversation.lastMessageDate;
        holder.lastContactId = conversation.lastContactId;
        holder.lastContactDeviceId = conversation.lastContactDeviceId;
        holder.lastContactMobileNumber = conversation.lastContactMobileNumber;
        holder.lastContactFirstName = conversation.lastContactFirstName;
        holder.lastContactLastName = conversation.lastContactLastName;
        holder.lastNonDeletedMessageDate = conversation.lastNonDeletedMessageDate;
        holder.dateCreated = conversation.dateCreated;
        holder.contactIds = conversation.contactIds;
        holder.cc = conversation.cc;
        holder.bcc = conversation.bcc;
        holder.deleted = conversation.deleted;
        holder.unreadCount = conversation.unreadCount;
        holder.isSignatureEnabled = conversation.isSignatureEnabled;
        holder.fingerprint = conversation.fingerprint;
        holder.commaDelimitedContactList = conversation.commaDelimitedContactList;
        holder.setGroupId(conversation.getGroupId());
        holder.setGroupName(conversation.getGroupName());
        holder.setLastOperatorId(conversation.getLastOperatorId());
        holder.setLastUnrepliedDate(conversation.getLastUnrepliedDate());
        holder.setTypingOperatorId(conversation.getTypingOperatorId());
        holder.setTypingDate(conversation.getTypingDate());

        holder.typingOperatorId = conversation.getTypingOperatorId();
        holder.typingDate = conversation.getTypingDate() != null ? conversation.getTypingDate().getTime() : 0L;
        if (holder.typingOperatorId > 0) {
            ConversationLocalController conversationLocalController = CommonUtil.getInjectedController(
                    ConversationLocalController.class, "conversationLocalController", context);
            Map<Long, String> typingOperators = conversationLocalController.getActiveTypingOperators(holder.getId());
            if (typingOperators != null) {
                holder.typingOperatorUserName = typingOperators.get(holder.typingOperatorId);
            }
        }

        holder.operator = getString(cursor, "last_operator_u_name");
        holder.operatorDisplayName = getString(cursor, "last_operator_d_name");
        holder.operatorFirstName = getString(cursor, "last_operator_f_name");
        holder.operatorLastName = getString(cursor, "last_operator_l_name");
        holder.blocked = getInt(cursor, "blocked") != 0;
        holder.optout = getInt(cursor, "optout") != 0;

        return holder;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? 0 : cursor.getInt(index);
    }

    public String getAddress() {
        return address;
    }

    public boolean isGroupConversation() {
        return TexterStringUtil.isMultipleRecipientAddress(address);
    }

    /**
     * Display name first, then first and last name, then the user name.
     */
    public String getOperatorDisplayName() {
        if (StringUtils.isNotBlank(operatorDisplayName)) {
            return operatorDisplayName;
        }
        String fullName = StringUtils.trimToEmpty(StringUtils.trimToEmpty(operatorFirstName) + " " + StringUtils.trimToEmpty(operatorLastName));
        return fullName.isEmpty() ? operator : fullName;
    }

    /**
     * The group name for a group; for a contact the stored contact name, else the name kept on the
     * conversation.
     */
    public String getContactName(ContactNameConverter contactNameConverter) {
        if (isGroupConversation()) {
            return getGroupName();
        }
        String name = contactNameConverter.convert(address, null);
        return StringUtils.isNotBlank(name) ? name : getFullName();
    }
}
