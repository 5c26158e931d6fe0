/*
 * Holds an id, status and fingerprint with getters only; the attachment key is the one field that
 * also has a setter, so it can be changed after creation.
 */
package com.valdetec.webclient2.response;

public class SimpleMessageResponse {
    private long id;
    private String status;
    private String fingerprint;
    private String attachmentKey;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getAttachmentKey() {
        return attachmentKey;
    }

    public void setAttachmentKey(String attachmentKey) {
        this.attachmentKey = attachmentKey;
    }
}
