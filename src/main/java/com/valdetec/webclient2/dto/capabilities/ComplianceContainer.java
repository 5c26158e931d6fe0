/*
 * Extends the boolean capability container with three optional message strings; Capabilities uses
 * it for its compliance entry, so one object holds the flag and its texts.
 */
package com.valdetec.webclient2.dto.capabilities;

public class ComplianceContainer extends BooleanContainer {
    private String message;

    /**
     * Each text stays null until its setter runs.
     */
    private String messageExtension;
    private String messageMobile;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageExtension() {
        return messageExtension;
    }

    public void setMessageExtension(String messageExtension) {
        this.messageExtension = messageExtension;
    }

    public String getMessageMobile() {
        return messageMobile;
    }

    public void setMessageMobile(String messageMobile) {
        this.messageMobile = messageMobile;
    }

}
