/*
 * Successful response whose payload is a set of contacts, so duplicates collapse according to
 * Contact's equality.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.Contact;

import java.util.Set;

public class ContactListResponse extends SuccessResponse{
    Set<Contact> response;

    public Set<Contact> getResponse() {
        return response;
    }

    public void setResponse(Set<Contact> response) {
        this.response = response;
    }
}
