/*
 * Compares two snapshots of a conversation's MessageHolder rows for DiffUtil. areItemsTheSame
 * decides identity, and areContentsTheSame defers to MessageHolder.equals. getChangePayload packs
 * only the changed read flag, status and body into a Bundle keyed by the DIFF_ constants, so a row
 * can be updated in part.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.valdetec.texter.dto.Message;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class MessageDiffCallback extends DiffUtil.Callback{
    private final List<MessageHolder> oldMessageList;
    private final List<MessageHolder> newMessageList;

    public final static String DIFF_READ = "READ";
    public final static String DIFF_STATUS = "STATUS";
    public final static String DIFF_BODY = "BODY";

    public MessageDiffCallback(List<MessageHolder> oldMessageList, List<MessageHolder> newMessageList) {
        this.oldMessageList = oldMessageList;
        this.newMessageList = newMessageList;

    }

    @Override
    public int getOldListSize() {
        return oldMessageList.size();
    }

    @Override
    public int getNewListSize() {
        return newMessageList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        MessageHolder oldMessageHolder = oldMessageList.get(oldItemPosition);
        MessageHolder newMessageHolder = newMessageList.get(newItemPosition);
        Message oldMessage = oldMessageHolder.message;
        Message newMessage = newMessageHolder.message;

        // A real message never matches a scheduled-only row, in either direction.
        if(oldMessage == null && newMessage != null) {
            return false;
        }
        if(oldMessage != null && newMessage == null) {
            return false;
        }

        // Two scheduled rows match when their ScheduledMessage objects are equal.
        if(oldMessage == null && (oldMessageHolder.scheduledMessage != null && newMessageHolder.scheduledMessage != null)) {
            return oldMessageHolder.scheduledMessage.equals(newMessageHolder.scheduledMessage);
        }

        // An id of -1 is never used to match, so such messages can match only through externalId.
        // For example, ids 5 and 5 match, while -1 and -1 fall through to the externalId check.
        boolean idMatched = oldMessage.id != -1 && oldMessage.id == newMessage.id;
        boolean externalIdMatched = (oldMessage.externalId != null && oldMessage.externalId.equals(newMessage.externalId));

        return idMatched || externalIdMatched;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldMessageList.get(oldItemPosition).equals(newMessageList.get(newItemPosition));
    }


    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        MessageHolder oldMessageHolder = oldMessageList.get(oldItemPosition);
        MessageHolder newMessageHolder = newMessageList.get(newItemPosition);
        Message oldMessage = oldMessageHolder.message;
        Message newMessage = newMessageHolder.message;
        Bundle bundle = new Bundle();

        // A null payload means no partial update, so scheduled rows get a full rebind.
        if(oldMessage == null || newMessage == null) {
            return null;
        }
        if(oldMessage.read != newMessage.read) {
            bundle.putBoolean(DIFF_READ, newMessage.read);
        }
        // A status entry is added when either the code or the transmission state differs, but it
        // carries only the new status code.
        if(oldMessage.statusCode != newMessage.statusCode || !StringUtils.equals(oldMessage.transmissionState, newMessage.transmissionState)) {
            bundle.putInt(DIFF_STATUS, newMessage.statusCode);
        }
        if(!Objects.equals(oldMessage.body, newMessage.body)) {
            bundle.putString(DIFF_BODY, newMessage.body);
        }
        // An empty Bundle, not null, comes back when only other fields differ, such as the
        // operator name. For example, read changing from false to true with the same body gives a
        // Bundle holding only READ=true.
        return bundle;

    }
}
