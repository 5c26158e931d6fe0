package com.valdetec.webclient2.response;

/**
 * Reply to v2/customMessage: the compliance text to show, beside the inherited success flag.
 */
public class ComplianceMessageResponse extends SuccessResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
