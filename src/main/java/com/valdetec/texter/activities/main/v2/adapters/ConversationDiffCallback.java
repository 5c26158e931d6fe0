/*
 * DiffUtil reads both sizes and pairs old and new rows with areItemsTheSame. For each paired row
 * it then calls areContentsTheSame, and a row is rebound only when that returns false. Both lists
 * are kept as given and read by index during the diff, not copied.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

/**
 * Matches old and new conversation rows for DiffUtil: a row is the same conversation when the
 * fingerprint matches, and it is rebound when anything the row shows has changed.
 */
public class ConversationDiffCallback extends DiffUtil.Callback {
    private final List<ConversationHolder> oldConversationList;
    private final List<ConversationHolder> newConversationList;

    public ConversationDiffCallback(List<ConversationHolder> oldConversationList, List<ConversationHolder> newConversationList) {
        this.oldConversationList = oldConversationList;
        this.newConversationList = newConversationList;
    }

    @Override
    public int getOldListSize() {
        // Old positions passed to the other methods stay below this size.
        return oldConversationList.size();
    }

    @Override
    public int getNewListSize() {
        // New positions passed to the other methods stay below this size.
        return newConversationList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // The loading row has no fingerprint, so it matches only another loading row.
        return Objects.equals(oldConversationList.get(oldItemPosition).fingerprint,
                newConversationList.get(newItemPosition).fingerprint);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // These positions belong to a pair that areItemsTheSame already matched.
        ConversationHolder oldConversation = oldConversationList.get(oldItemPosition);
        ConversationHolder newConversation = newConversationList.get(newItemPosition);

        // Object fields use Objects.equals, so two nulls count as equal and a null never throws.
        // The others are compared with ==. A field the row shows but that is left out here will
        // not cause a rebind when only that field changes, so any new displayed field has to be
        // added to this check.
        return Objects.equals(oldConversation.address, newConversation.address)
                && Objects.equals(oldConversation.getGroupName(), newConversation.getGroupName())
                && Objects.equals(oldConversation.lastContactFirstName, newConversation.lastContactFirstName)
                && Objects.equals(oldConversation.lastContactLastName, newConversation.lastContactLastName)
                && Objects.equals(oldConversation.lastMessageBody, newConversation.lastMessageBody)
                && Objects.equals(oldConversation.lastMessageDate, newConversation.lastMessageDate)
                && oldConversation.unreadCount == newConversation.unreadCount
                && oldConversation.blocked == newConversation.blocked
                && oldConversation.optout == newConversation.optout
                && Objects.equals(oldConversation.operator, newConversation.operator)
                && oldConversation.typingOperatorId == newConversation.typingOperatorId
                && oldConversation.typingDate == newConversation.typingDate
                && oldConversation.urgencyLevel == newConversation.urgencyLevel
                && oldConversation.minMoMessageDate == newConversation.minMoMessageDate;
    }
}
