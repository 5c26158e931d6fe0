/*
 * Supplies the contact-specific steps that the generic list loader runs. Local reads go to
 * `parent.configuration.data`, in pages or all at once. Cloud reads fetch a page from
 * `ExtendedContactController` and convert it to app `Contact` DTOs. Each stored contact is first
 * updated and then appended if the update matched nothing. The shared base class drives these
 * hooks from events under "/account/contacts/load".
 */
package com.valdetec.texter.components.data.listloader;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Contact;
import com.valdetec.util.CollectionUtil;
import com.valdetec.webclient2.ExtendedContactController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class ContactListLoaderComponent extends ListLoaderComponent<Void, Contact> {
        private static final String TAG = ContactListLoaderComponent.class.getSimpleName();

        @Inject
    @Named("extendedContactController")
    @Singleton
    private ExtendedContactController contactController;

        private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public ContactListLoaderComponent() {
        // Cloud pages hold 40 contacts and local pages hold 100. The interval is 1000*60*60*24*7 =
        // 604,800,000 ms, which is one week and still fits in an int. An unforced cloud load is
        // skipped if the last successful one is newer than that.
        super(40, 100, "/account/contacts/load", 1000 * 60 * 60 * 24 * 7);
    }

    @Override
    protected List<Contact> queryLocal(long directObjectAccountId, Void param) {
            return parent.configuration.data.listContacts(directObjectAccountId);
    }

    @Override
    protected List<Contact> queryLocalPaging(long directObjectAccountId, Void param, int skip, int limit) {
            return parent.configuration.data.listContactsPaging(directObjectAccountId, skip, limit);
    }

    @Override
    protected void updateValuesLocally(List<Contact> values, Void param) {
        if (CollectionUtil.isNullOrEmpty(values)) {
            return;
        }
            for (Contact contact : values) {
                // A return of 0 from `updateContact` is taken to mean no stored row matched, so
                // the contact is appended as a new row instead.
                if (0 == parent.configuration.data.updateContact(contact)){
                    parent.configuration.data.appendContact(contact);
                }
            }
        }

    @Override
    protected List<Contact> queryCloud(String auth0Token, Long activeLine, String sessionKey, Void param, int skip, int limit) {
        // Any exception is logged and reported, and null is returned. The base paging loop treats
        // null as a failed call and stops.
        try {
            return listContacts(activeLine, sessionKey, skip, limit);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load contacts", e);
            crashlytics.recordException(e);
        }
        return null;
    }

    public List<Contact> listContacts(Long remotePhone, String sessionKey, int skip, int limit) {
        try {
            // The controller is created on first use when the field holds nothing.
            if (contactController == null)
                contactController = new ExtendedContactController();

            // The remote result is a `Set`, so it is copied into a list for the conversion
            // utility. A null set is passed back as null, which the caller counts as a failure.
            Set<com.valdetec.webclient2.dto.Contact> contactList = contactController.getContacts(parent.configuration.context, remotePhone, sessionKey, skip, limit);
            if (contactList != null) {
                return DtoConversionUtilities.convertContactList(parent.configuration.context, new ArrayList<>(contactList));
            }
            return null;
        } catch (Exception e) {
            Log.e("CONTACT", "Failed to load contacts", e);
            crashlytics.log("==X Failed to list contacts");
            crashlytics.recordException(e);
        }
        return null;
    }

    @Override
    protected String generatePreferencesKey(String auth0Token, Long activeLine, String sessionKey, Void param) {
            // The last-query timestamp is keyed by session key, token and active line, so each
            // combination is throttled separately.
            return "contacts_last_queried_" + sessionKey + "_" + auth0Token + "_" + activeLine;
    }

    @Override
    protected Integer getCloudQueryLimit(Void param) {
        // no limit
        return null;
    }

    @Override
    protected Integer getLocalDatabaseQueryLimit(Void param) {
        // no limit
        return null;
    }

    @Override
    protected boolean useLocalDatabasePaging() {
        // Local reads go through `queryLocalPaging`, so the base loader publishes cached contacts
        // page by page.
        return true;
    }
}
