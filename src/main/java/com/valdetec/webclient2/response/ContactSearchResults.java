/*
 * Collects search results in a Set, so duplicate contacts collapse according to Contact's own
 * equals.
 */
package com.valdetec.webclient2.response;

import com.valdetec.webclient2.dto.Contact;

import java.util.Set;

public class ContactSearchResults {
    private Set<Contact> contacts;

    public Set<Contact> getContacts() {
        return contacts;
    }
}
