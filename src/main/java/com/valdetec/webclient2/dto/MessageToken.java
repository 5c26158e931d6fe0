package com.valdetec.webclient2.dto;

/**
 * One sent message of a V1 message/send reply, one per recipient.
 */
public class MessageToken {
    private long messageId;

    public long getMessageId() {
        return messageId;
    }
}
