/*
 * Models a two-level reply: an outer wrapper whose only content is the nested object carrying the
 * sent message's id, fingerprint and attachment key.
 */
package com.valdetec.webclient2.dto;

/**
 * Reply to group/message and group/{groupId}/message: {"response":{messageId, fingerprint,
 * attachmentKey}}.
 */
public class GroupSendGeneralResponseV2 {
    private GroupSendResponseV2 response;

    public GroupSendResponseV2 getResponse() {
        return response;
    }

    public static class GroupSendResponseV2 {
        private long messageId;
        private String fingerprint;
        private String attachmentKey;

        public long getMessageId() {
            return messageId;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public String getAttachmentKey() {
            return attachmentKey;
        }

        /**
         * The only setter here, so the attachment key is the one field a caller can replace after
         * the reply is read.
         */
        public void setAttachmentKey(String attachmentKey) {
            this.attachmentKey = attachmentKey;
        }
    }
}
