/*
 * Serializable message describing a push registration change. REGISTER and UNREGISTER drive the
 * sender's dispatch, and ERROR marks a failed registration, carrying its error text. isSuccessful
 * is false only for ERROR, so any other type value counts as success, including values outside the
 * three constants.
 */
package com.valdetec.texter.push.gcm;

import java.io.Serializable;

public class GcmRegistrationEvent implements Serializable {

    public static final int REGISTER = 0;
    public static final int UNREGISTER = 1;
    public static final int ERROR = 2;

    private final String error;
    private final String registrationId;
    private final String senderId;
    private final int type;
    private long lineId;

    public GcmRegistrationEvent(String senderId, long lineId, String registrationId, int type, String error) {
        this.error = error;
        this.registrationId = registrationId;
        this.senderId = senderId;
        this.type = type;
        this.lineId = lineId;
    }

    public boolean isSuccessful() {
        return type != ERROR;
    }

    public String getError() {
        return error;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public int getEventType() {
        return type;
    }

    public String getSenderId() {
        return senderId;
    }

    public long getLineId() {
        return lineId;
    }
}
