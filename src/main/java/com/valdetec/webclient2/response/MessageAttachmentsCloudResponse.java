/*
 * Cloud response whose payload is a list of message attachments, adding read-only total and size
 * counts to the inherited fields.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.MessageAttachment;

import java.util.List;

public class MessageAttachmentsCloudResponse extends CloudResponse<List<MessageAttachment>> {
    private int total;
    private int size;

    public int getTotal() {
        return total;
    }

    public int getSize() {
        return size;
    }
}
