/*
 * Read-only holder pairing a set of messages with one conversation object; both fields have
 * getters only.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.Conversation;
import com.valdetec.webclient2.dto.Message;

import java.util.Set;

public class MessageListResponse {
    private Set<Message> messages;
    private Conversation conversation;

    public Set<Message> getMessages() {
        return messages;
    }

    public Conversation getConversation() {
        return conversation;
    }
}
