/*
 * Successful response carrying a single contact as its payload, exposed through a getter and
 * setter pair.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.Contact;

public class GetContactResponse extends SuccessResponse {
    Contact response;

    public Contact getResponse() {
        return response;
    }

    public void setResponse(Contact response) {
        this.response = response;
    }
}
