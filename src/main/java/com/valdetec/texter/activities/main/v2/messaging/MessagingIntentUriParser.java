/*
 * Parses a messaging deep-link URI into a message body and a list of phone-number contacts, with
 * all the work done in the constructor. The scheme and the authority must equal string resources,
 * and the path must be non-empty with at most one '/'. The last path segment must also be
 * non-empty. Any failure returns early and leaves isValid false. Ten-digit numbers in that segment
 * become contacts with a "+1" prefix, each followed by an optional first and last name. A lone
 * contact may be filled in from named query parameters, and contacts that carry a name are copied
 * into a separate list for saving, which the getters then expose.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.CharMatcher;
import com.valdetec.texter.R;
import com.valdetec.texter.dto.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MessagingIntentUriParser {

    /**
     * These query parameter names are read only in the single-contact case, and
     * isContactDataInQueryParams checks for them.
     */
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String ADDRESS_LINE_1 = "addressLine1";
    private static final String ADDRESS_LINE_2 = "addressLine2";
    private static final String BUSINESS_NAME = "businessName";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String CUSTOM_1 = "custom1";
    private static final String CUSTOM_2 = "custom2";
    private static final String EMAIL = "email";
    private static final String JOB_TITLE = "jobTitle";
    private static final String NOTES = "notes";
    private static final String STATE = "state";
    private static final String ZIPCODE = "zipcode";

    /**
     * Stays null unless the scheme, authority and path checks pass; it also stays null when the
     * body parameter is absent.
     */
    private String body = null;
    /**
     * Set true only at the end of the successful path, after the contacts have been parsed.
     */
    private boolean isValid = false;
    /**
     * Stays null on every early return, and is an empty list when the segment holds no ten-digit
     * number.
     */
    private List<Contact> contacts = null;
    /**
     * Stays null when no contact qualifies. In the several-contact case it is an empty list
     * instead when none of them has a name.
     */
    private List<Contact> contactsForSaving = null;

    MessagingIntentUriParser(Context context, Uri intentUri) {
        if (intentUri == null) {
            return;
        } else {
            String scheme = intentUri.getScheme();
            if (scheme != null && context.getString(R.string.deep_link_scheme).equals(scheme)) {
                String authority = intentUri.getAuthority();
                if (authority != null && context.getString(R.string.deep_link_messaging).equals(authority)) {
                    String path = intentUri.getPath();
                    if (path == null || path.isEmpty()) {
                        return;
                    } else {
                        // Counts the slashes in the path; for example, "/5551234567" has one and
                        // passes, while "/a/5551234567" has two and is rejected.
                        long delimitersPresent = CharMatcher.is('/').countIn(path);
                        if (delimitersPresent > 1) {
                            return;
                        } else {
                            // The body is read before the contact segment is checked, so it is set
                            // even when the constructor then returns early on an empty segment.
                            body = intentUri.getQueryParameter(context.getString(R.string.deep_link_body));

                            String contactList = intentUri.getLastPathSegment();

                            if (contactList != null && !contactList.isEmpty()) {
                                // Each match is ten digits, then an optional space and a word,
                                // another optional space and a word, and an optional comma. Both
                                // name groups may match nothing, and they then return empty
                                // strings, not null.
                                Pattern pattern = Pattern.compile("(\\d{10})\\s?([\\w]*)\\s?([\\w]*)[,]?");
                                Matcher matcher = pattern.matcher(contactList);

                                if (matcher.groupCount() != 0) {
                                    contacts = new ArrayList<>();

                                    // Tracing "5551234567 John Doe,5559876543": the first match
                                    // gives +15551234567 with John and Doe, and the second gives
                                    // +15559876543 with an empty first and last name.
                                    while (matcher.find()) {
                                        Contact contact = new Contact();
                                        // Every number gets the "+1" prefix, and the address is
                                        // built on that prefixed number with the "ptn:/" scheme.
                                        String number = "+1" + matcher.group(1);
                                        contact.setMobileNumber(number);
                                        contact.setAddress("ptn:/" + number);
                                        contact.setFirstName(matcher.group(2));
                                        contact.setLastName(matcher.group(3));

                                        contacts.add(contact);
                                    }

                                    // Query data is applied only when exactly one contact was
                                    // parsed; with several contacts, the query parameters are
                                    // ignored.
                                    if (contacts.size() == 1 && isContactDataInQueryParams(intentUri)) {
                                        Contact contact = contacts.get(0);

                                        String firstName = intentUri.getQueryParameter(FIRST_NAME);
                                        String lastName = intentUri.getQueryParameter(LAST_NAME);
                                        String addressLine1 = intentUri.getQueryParameter(ADDRESS_LINE_1);
                                        String addressLine2 = intentUri.getQueryParameter(ADDRESS_LINE_2);
                                        String businessName = intentUri.getQueryParameter(BUSINESS_NAME);
                                        String city = intentUri.getQueryParameter(CITY);
                                        String country = intentUri.getQueryParameter(COUNTRY);
                                        String custom1 = intentUri.getQueryParameter(CUSTOM_1);
                                        String custom2 = intentUri.getQueryParameter(CUSTOM_2);
                                        String email = intentUri.getQueryParameter(EMAIL);
                                        String jobTitle = intentUri.getQueryParameter(JOB_TITLE);
                                        String notes = intentUri.getQueryParameter(NOTES);
                                        String state = intentUri.getQueryParameter(STATE);
                                        String zipcode = intentUri.getQueryParameter(ZIPCODE);

                                        // Names from the path take precedence. A query firstName
                                        // or lastName is used only when the path left that name
                                        // empty.
                                        if (contact.getFirstName().isEmpty() && (firstName != null && !firstName.isEmpty())) {
                                            contact.setFirstName(firstName);
                                        }

                                        if (contact.getLastName().isEmpty() && (lastName != null && !lastName.isEmpty())) {
                                            contact.setLastName(lastName);
                                        }

                                        // The remaining fields have no source in the path, so any
                                        // non-empty query value is copied. Empty values are
                                        // skipped and do not overwrite what the Contact already
                                        // holds.
                                        if (addressLine1 != null && !addressLine1.isEmpty()) {
                                            contact.setAddressLine1(addressLine1);
                                        }

                                        if (addressLine2 != null && !addressLine2.isEmpty()) {
                                            contact.setAddressLine2(addressLine2);
                                        }

                                        if (businessName != null && !businessName.isEmpty()) {
                                            contact.setCompany(businessName);
                                        }

                                        if (city != null && !city.isEmpty()) {
                                            contact.setCity(city);
                                        }

                                        if (country != null && !country.isEmpty()) {
                                            contact.setCountry(country);
                                        }

                                        if (custom1 != null && !custom1.isEmpty()) {
                                            contact.setCustom1(custom1);
                                        }

                                        if (custom2 != null && !custom2.isEmpty()) {
                                            contact.setCustom2(custom2);
                                        }

                                        if (email != null && !email.isEmpty()) {
                                            contact.setEmail(email);
                                        }

                                        if (jobTitle != null && !jobTitle.isEmpty()) {
                                            contact.setJobTitle(jobTitle);
                                        }

                                        if (notes != null && !notes.isEmpty()) {
                                            contact.setNotes(notes);
                                        }

                                        if (state != null && !state.isEmpty()) {
                                            contact.setState(state);
                                        }

                                        if (zipcode != null && !zipcode.isEmpty()) {
                                            contact.setPostalCode(zipcode);
                                        }

                                        if (intentUri.getQueryParameterNames().size() > 0) {
                                            // A copy of the list, so changes to contactsForSaving
                                            // do not alter contacts; both lists still hold the
                                            // same Contact objects.
                                            contactsForSaving = new ArrayList<>(contacts);
                                        }
                                    } else if (contacts.size() == 1) {
                                        Contact contact = contacts.get(0);

                                        if ((contact.getFirstName() != null && !contact.getFirstName().isEmpty())
                                                || (contact.getLastName() != null && !contact.getLastName().isEmpty())) {
                                            contactsForSaving = new ArrayList<>(contacts);
                                        }
                                    } else if (contacts.size() > 1) {
                                        contactsForSaving = new ArrayList<>();

                                        for (Contact contact : contacts) {
                                            if ((contact.getFirstName() != null && !contact.getFirstName().isEmpty())
                                                    || (contact.getLastName() != null && !contact.getLastName().isEmpty())) {
                                                contactsForSaving.add(contact);
                                            }
                                        }
                                    }
                                }

                                // Reached even when no number matched, so a valid URI can carry
                                // zero contacts.
                                isValid = true;
                            } else {
                                return;
                            }
                        }
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    boolean isValidUri() {
        return isValid;
    }

    String getMessageBody() {
        return body;
    }

    List<Contact> getContactsForSaving() {
        return contactsForSaving;
    }

    /**
     * Joins the addresses with commas and no spaces, for example
     * "ptn:/+15551234567,ptn:/+15559876543". Returns an empty string when there are no contacts,
     * including after a failed parse.
     */
    String getCommaDelimitedContacts() {
        if (contacts == null || contacts.size() == 0)
            return "";

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < contacts.size(); i++) {
            stringBuilder.append(contacts.get(i).getAddress());
            if (i != contacts.size() - 1) {
                stringBuilder.append(",");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * True only when at least one of the fourteen contact field names appears among the query
     * parameters; other parameters alone do not count.
     */
    private boolean isContactDataInQueryParams(Uri intentUri) {
        Set<String> parameterNames = intentUri.getQueryParameterNames();
        return parameterNames != null
                && !parameterNames.isEmpty()
                && (parameterNames.contains(FIRST_NAME)
                || parameterNames.contains(LAST_NAME)
                || parameterNames.contains(ADDRESS_LINE_1)
                || parameterNames.contains(ADDRESS_LINE_2)
                || parameterNames.contains(BUSINESS_NAME)
                || parameterNames.contains(CITY)
                || parameterNames.contains(COUNTRY)
                || parameterNames.contains(CUSTOM_1)
                || parameterNames.contains(CUSTOM_2)
                || parameterNames.contains(EMAIL)
                || parameterNames.contains(JOB_TITLE)
                || parameterNames.contains(NOTES)
                || parameterNames.contains(STATE)
                || parameterNames.contains(ZIPCODE));
    }
}
