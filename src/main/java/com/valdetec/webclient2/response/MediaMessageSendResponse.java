/*
 * Read-only holder for a numeric id and a status string, with getters only.
 */
package com.valdetec.webclient2.response;

public class MediaMessageSendResponse {
    private long id;
    private String status;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
