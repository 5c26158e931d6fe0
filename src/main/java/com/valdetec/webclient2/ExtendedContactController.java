/*
 * Wraps the contacts API for a session: searching contacts and groups, fetching one contact or all
 * of them, saving, blocking and unblocking, plus address helpers. Each network method builds a
 * ContactsAPI client from RetrofitManager and runs the call synchronously. It catches IOException,
 * logs it, and returns null or false. A reply counts only when it has a body whose success flag is
 * set. The paging getContacts calls the single-page overload repeatedly and merges the pages into
 * one ordered set.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.valdetec.util.phone.PhoneNumberUtil;
import com.valdetec.webclient2.dto.Contact;
import com.valdetec.webclient2.dto.SearchedGroup;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.ContactsAPI;
import com.valdetec.webclient2.response.ContactListResponse;
import com.valdetec.webclient2.response.ContactSearchResponse;
import com.valdetec.webclient2.response.GetContactResponse;
import com.valdetec.webclient2.response.GroupSearchResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ExtendedContactController extends AbstractCloudController {
    /**
     * Requests the "FULL" result form with the given paging and returns the contacts nested under
     * the results. A transport failure, missing body or unsuccessful reply gives null.
     */
    public Set<Contact> searchContacts(final Context context, final String sessionKey, final String query, int start ,int pageSize){
        try {
            final ContactsAPI contactAPIService = RetrofitManager
                    .getWebclient(context)
                    .create(ContactsAPI.class);
            final Call<ContactSearchResponse> contactResponse = contactAPIService.searchContacts(sessionKey, start, pageSize, "FULL", query);

            Response<ContactSearchResponse> response = contactResponse.execute();
            // Each check runs before the next dereference, so a null Response, a null body or a
            // false success flag each end in null.
            if (response != null && response.body() != null && response.body().isSuccess()) {
                return response.body().getResponse().getResults().getContacts();
            }else{
                return null;
            }
        } catch (IOException e) {
            Log.e("CONTACT_API","Failed to perform contact search");
            return null;
        }
    }

    /**
     * Same pattern as searchContacts but for groups, with no result-form argument.
     */
    public Set<SearchedGroup> searchGroups(final Context context, final String sessionKey, final String query, int start ,int pageSize){
        try {
            final ContactsAPI contactAPIService = RetrofitManager
                    .getWebclient(context)
                    .create(ContactsAPI.class);

            final Call<GroupSearchResponse> groupResponse = contactAPIService.searchGroups(sessionKey, start, pageSize, query);

            Response<GroupSearchResponse> response = groupResponse.execute();
            if (response != null && response.body() != null && response.body().isSuccess()) {
                return response.body().getResponse().getResults().getGroups();
            }else{
                return null;
            }
        } catch (IOException e) {
            Log.e("CONTACT_API","Failed to perform group search");
            return null;
        }
    }

    /**
     * Returns null, not an empty set, when no page yields any contact, including when the very
     * first page fails.
     */
    public Set<Contact> getContacts(final Context context, final Long deviceId, final String sessionKey) {

        Set<Contact> buffer = null;
        Set<Contact> result = null;

        int pageSize = 50;
        int start = 0;

        // The loop runs while pages come back full. With pageSize 50, pages of 50, 50 and 12 items
        // take three calls at starts 0, 50 and 100, then stop after the short page. An empty or
        // failed page also stops it.
        do {
            // The offset advances by the size of the previous page. On the first pass buffer is
            // null, so start stays 0.
            start += buffer == null ? 0 : buffer.size();

            try {
                buffer = getContacts(context, deviceId, sessionKey, start, pageSize);
            } catch (Exception e) {
                Log.e("CONTACT_API",String.format("==X Failed to query contacts start[%d], page[%d]", start, pageSize));
                buffer = null;
            }

            if (CollectionUtils.isNotEmpty(buffer)) {
                if (result == null) {
                    // LinkedHashSet keeps the server's order and drops any contact equal to one
                    // already collected.
                    result = new LinkedHashSet<Contact>(buffer);
                } else {
                    result.addAll(buffer);
                }
            }

        } while (buffer != null && buffer.size() >= pageSize);


        return result;
    }

    /**
     * Fetches one page and returns the contact set from the reply body, or null on any failure.
     */
    public Set<Contact> getContacts(final Context context, final Long deviceId, final String sessionKey, int start ,int pageSize){
        try {
            final ContactsAPI contactAPIService = RetrofitManager
                    .getWebclient(context)
                    .create(ContactsAPI.class);
            final Call<ContactListResponse> contactResponse = contactAPIService.getContacts(sessionKey, start, pageSize);

            Response<ContactListResponse> response = contactResponse.execute();
            if (response != null && response.body() != null && response.body().isSuccess()) {
                return response.body().getResponse();
            }else{
                return null;
            }
        } catch (IOException e) {
            Log.e("CONTACT_API","Failed to get contact list");
            return null;
        }
    }

    public Contact getContact(final Context context, final int contactPK, final Long deviceId, final String sessionKey){
        try {
            final ContactsAPI contactAPIService = RetrofitManager
                    .getWebclient(context)
                    .create(ContactsAPI.class);
            // The int key is widened to long for the API call.
            final Call<GetContactResponse> contactResponse = contactAPIService.getContact(sessionKey, (long) contactPK);

            Response<GetContactResponse> response = contactResponse.execute();
            if (response != null && response.body() != null && response.body().isSuccess()) {
                return response.body().getResponse();
            }else{
                return null;
            }
        } catch (IOException e) {
            Log.e("CONTACT_API","Failed to get contact");
            return null;
        }
    }


    /**
     * Builds a flat string map of the contact's fields, each trimmed and with null turned into an
     * empty string, then posts it. Returns the saved contact from the reply, or null on failure.
     */
    public Contact save(final Context context, final String sessionKey, final long deviceId, final Contact contact) {

        Map<String, String> reqBody = new HashMap<>();

        // The address is the only field that is neither trimmed nor null-defaulted; it goes
        // through getAddressForSave.
        reqBody.put("address", getAddressForSave(contact.getAddress()));
        reqBody.put("firstName", contact.getFirstName() == null  ? "" : contact.getFirstName().trim());
        reqBody.put("lastName", contact.getLastName() == null  ? "" : contact.getLastName().trim());
        reqBody.put("phoneKey", contact.getPhoneKey() == null  ? "" : contact.getPhoneKey().trim());
        reqBody.put("notes", contact.getNotes() == null  ? "" : contact.getNotes().trim());
        reqBody.put("loc", contact.getLoc() == null  ? "" : contact.getLoc().trim());
        reqBody.put("businessName", contact.getBusinessName() == null  ? "" : contact.getBusinessName().trim());
        reqBody.put("jobTitle", contact.getJobTitle() == null  ? "" : contact.getJobTitle().trim());
        reqBody.put("email", contact.getEmail() == null  ? "" : contact.getEmail().trim());
        reqBody.put("addressLine1", contact.getAddressLine1() == null  ? "" : contact.getAddressLine1().trim());
        reqBody.put("addressLine2", contact.getAddressLine2() == null  ? "" : contact.getAddressLine2().trim());
        reqBody.put("city", contact.getCity() == null  ? "" : contact.getCity().trim());
        reqBody.put("state", contact.getState() == null  ? "" : contact.getState().trim());
        reqBody.put("zipcode", contact.getZipcode() == null  ? "" : contact.getZipcode().trim());
        reqBody.put("country", contact.getCountry() == null  ? "" : contact.getCountry().trim());
        reqBody.put("custom1", contact.getCustom1() == null  ? "" : contact.getCustom1().trim());
        reqBody.put("custom2", contact.getCustom2() == null  ? "" : contact.getCustom2().trim());
        // The session key goes into the map and also as a separate call argument. A null key
        // becomes an empty string only in the map.
        reqBody.put("session", sessionKey == null  ? "" : sessionKey);
        // deviceId is sent as its decimal string form.
        reqBody.put("deviceId", String.valueOf(deviceId));

        try {
            final ContactsAPI contactAPIService = RetrofitManager
                    .getWebclient(context)
                    .create(ContactsAPI.class);

            final Call<GetContactResponse> contactResponse = contactAPIService.saveContact(sessionKey, reqBody);

            Response<GetContactResponse> response = contactResponse.execute();
            if (response != null && response.body() != null && response.body().isSuccess()) {
                return response.body().getResponse();
            }else{
                return null;
            }
        } catch (IOException e) {
            Log.e("CONTACT_API","Failed to save contact");
            return null;
        }
    }

    /**
     * Success needs a reply body with its success flag set; transport errors are logged and give
     * false.
     */
    public boolean blockContact(final Context context, final String sessionKey, final String address){
        boolean success = false;
        try {
            final ContactsAPI contactAPIService = RetrofitManager
                    .getWebclient(context)
                    .create(ContactsAPI.class);
            final Call<SuccessResponse> blockCall = contactAPIService.blockContact(sessionKey, address);

            Response<SuccessResponse> response = blockCall.execute();
            success = response != null && response.body() != null && response.body().isSuccess();
        } catch (IOException e) {
            Log.e("CONTACT_API","Failed to block contact");
        }

        return success;
    }

    /**
     * Mirrors blockContact, using the unblock endpoint.
     */
    public boolean unblockContact(final Context context, final String sessionKey, final String address){
        boolean success = false;
        try {
            final ContactsAPI contactAPIService = RetrofitManager
                    .getWebclient(context)
                    .create(ContactsAPI.class);
            final Call<SuccessResponse> unblockCall = contactAPIService.unblockContact(sessionKey, address);

            Response<SuccessResponse> response = unblockCall.execute();
            success = response != null && response.body() != null && response.body().isSuccess();
        } catch (IOException e) {
            Log.e("CONTACT_API","Failed to unblock contact");
        }

        return success;
    }

    /**
     * Rewrites an address as "ptn:/" followed by digits. Any leading "ptn:/" is stripped, the
     * number is formatted as a US national number, and parentheses, hyphens and spaces are
     * removed. A null or empty address is returned unchanged.
     */
    public String getATTAddress(String address) {
        if(address != null
                && !address.isEmpty()) {
            String ptnNumber = address;

            if(address.startsWith("ptn:/")) {
                ptnNumber = address.substring(5);

            }

            String correctPhoneNumber = address;

            try {
                // For example, if the utility returns "(555) 123-4567", the address becomes
                // "ptn:/5551234567".
                correctPhoneNumber = PhoneNumberUtil.getNationalPhoneNumber(ptnNumber, "US")
                        .replace("(", "")
                        .replace(")", "")
                        .replace("-", "")
                        .replace(" ", "");

            } catch (Exception e) {
                // unparseable numbers keep the original address
            }

            address = "ptn:/" + correctPhoneNumber;

        }

        return address;
    }

    /**
     * Returns the address unchanged. Because it is public and non-final, a subclass can override
     * it to change what save sends.
     */
    public String getAddressForSave(String address) {
        return address;
    }
}
