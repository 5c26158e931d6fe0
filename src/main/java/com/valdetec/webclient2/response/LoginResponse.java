package com.valdetec.webclient2.response;

/**
 * Reply to the password login: response is the session key and apiBaseUrl the base URL of the
 * JSON client, beside the inherited success flag.
 */
public class LoginResponse extends SuccessResponse {
    private String response;
    private String apiBaseUrl;

    public String getResponse() {
        return response;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }
}
