/*
 * Read-only holder for a conversation list and its total and size counts; getExtendedConversations
 * returns the field named response.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.Conversation;

import java.util.List;

public class ConversationListResponse{
    private int total;
    private int size;
    private List<Conversation> response;

    public int getTotal() {
        return total;
    }

    public int getSize() {
        return size;
    }

    public List<Conversation> getExtendedConversations() {
        return response;
    }
}
