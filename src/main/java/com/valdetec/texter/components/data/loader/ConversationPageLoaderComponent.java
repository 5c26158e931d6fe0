/*
 * Fetches conversations from the cloud in pages of 20 and merges them into local storage, working
 * under the base loader that listens on the "/conversation/page" topics. The base loader first
 * calls queryCloud, which goes to conversationList, and then passes the returned page to
 * updateValuesLocally. conversationList lists the page from the controller, upserts every contact
 * found in it, converts the page to app DTOs and applies custom field replacements when
 * customizations exist. updateValuesLocally compares the page with stored conversations, updating
 * changed ones and bulk inserting new ones. The preferences key fixes which lock serializes these
 * requests.
 */
package com.valdetec.texter.components.data.loader;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.util.ConversationUtils;
import com.valdetec.texter.util.MobileSdkHelperKt;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.CollectionUtil;
import com.valdetec.webclient2.ConversationController;
import com.valdetec.webclient2.dto.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class ConversationPageLoaderComponent extends PageLoaderComponent<Void, Conversation> {

    private static final String TAG = ConversationPageLoaderComponent.class.getName();

    @Inject
    @Singleton
    @Named("conversationController")
    private ConversationController conversationController;

    public ConversationPageLoaderComponent() {
        // Each cloud request asks for 20 conversations, and the base uri forms the /load,
        // /quiet/load and /force/load topics that this loader answers.
        super(20, "/conversation/page");
    }

    @Override
    protected void updateValuesLocally(List<Conversation> data) {
        // A null or empty page has nothing to merge, so local storage is not even read.
        if(CollectionUtil.isNullOrEmpty(data)) {
            return;
        }

        Log.d(TAG, "start update locally");
        // The merge runs only with a configured data store and account and an active account
        // session; otherwise the page is dropped with no local change.
        if (parent != null
                && parent.configuration != null
                && parent.configuration.data != null
                && parent.configuration.account != null
                && SessionSaver.getInstance(
                        parent.configuration.context)
                .isActiveAccountExists()) {
            // Reads stored conversations for this device from offset 0 with a limit of 10000, so
            // matching only sees that window.
            List<Conversation> localConverations = parent.configuration.data
                    .listConversationsPaging(SessionSaver.getInstance(
                            parent.configuration.context)
                            .getDeviceId(),
                            0,
                            10000);

            List<Conversation> conversationsToUpdate = new ArrayList<>();
            List<Conversation> conversationsToInsert = new ArrayList<>();

            for (Conversation dto : data) {

                // Protect against null entries in the dto's
                if (dto == null) {
                    continue;
                }

                // contains and indexOf rely on Conversation equality, and the match is fetched by
                // index to compare against the stored copy.
                if (localConverations.contains(dto)) {
                    Conversation localDto = localConverations
                            .get(localConverations.indexOf(dto));
                    // Example: stored lastUpdated earlier than the cloud value, compareTo is not
                    // 0, so it is updated; equal values skip it; a null on either side always
                    // updates because it cannot be compared.
                    if (localDto.lastUpdated == null
                            || dto.lastUpdated == null
                            || localDto.lastUpdated.compareTo(dto.lastUpdated) != 0) {
                        conversationsToUpdate.add(dto);
                    }
                } else { // the conversation did not exist locally...so we want to "insert locally"
                    conversationsToInsert.add(dto);
                }
            }

            // Each store call is made only when its list has entries.
            if (conversationsToUpdate.size() > 0) {
                parent.configuration.data
                        .updateConversations(conversationsToUpdate);
            }

            if (conversationsToInsert.size() > 0) {
                parent.configuration.data
                        .bulkInsertConversation(conversationsToInsert);
            }
            Log.d(TAG, "end update locally");
        }
    }

    @Override
    protected List<Conversation> queryCloud(String authToken, Long activeAccountId, String sessionKey, int startIndex, int pageSize) {
        // Only the session key and paging values reach the controller; the token and account id
        // feed just the lock key.
        return conversationList(sessionKey, startIndex, pageSize);
    }

    @Override
    protected String generatePreferencesKey(String authToken, Long activeAccountId, String sessionKey) {
        // All conversations belong to one user's one account, and are retrieved
        // from the same URL, so one semaphore lock is needed.
        return "conversations_last_queried_" + sessionKey + "_" + authToken + "_" + activeAccountId;
    }

    /**
     * Convenience method to get a {@link List} of {@link Conversation} objects.
     *
     * @param skippedCount how many {@link Conversation} to skip.
     * @param returnCount  how many {@link Conversation} to return.
     * @return a {@link List} of {@link Conversation} objects.
     */
    @SuppressWarnings("null")
    public List<Conversation> conversationList(String session, int skippedCount, int returnCount) {
        // Stays null until conversion finishes; on any exception null is returned, which the base
        // loader reports by publishing "/fail" plus the event suffix.
        List<Conversation> conversations = null;
        // A set, so a contact repeated across conversations is written once when the converted
        // Contact objects compare equal.
        Set<com.valdetec.texter.dto.Contact> contactsFromConversation = new HashSet<>();
        try {
            List<com.valdetec.webclient2.dto.Conversation> cloudConversations = conversationController
                    .list(parent.configuration.context,
                            session,
                            SessionSaver.getInstance(
                                    parent.configuration.context).isV1(),
                            skippedCount, returnCount);

            for (com.valdetec.webclient2.dto.Conversation conversation : cloudConversations) {
                if (conversation == null) {
                    // catch for the null conversations (ya, this exists)
                    continue;
                }
                Contact[] contacts = conversation.getContacts();

                // Conversations with no contacts add nothing to the set.
                if (contacts != null && contacts.length != 0) {
                    contactsFromConversation
                            .addAll(DtoConversionUtilities.convertContactList(
                                    parent.configuration.context,
                                    Arrays.asList(contacts)));
                }
            }

            if (!CollectionUtil.isNullOrEmpty(contactsFromConversation)) {
                for (com.valdetec.texter.dto.Contact contact : contactsFromConversation) {
                    // Upsert: try an update first, and zero affected rows means the contact is not
                    // stored yet, so it is appended.
                    int rowsAffected = parent.configuration.data
                            .updateContact(contact);

                    if (rowsAffected == 0) {
                        parent.configuration.data
                                .appendContact(contact);
                    }
                }
            }

            // Conversion happens after the contacts are saved, using the whole cloud page.
            conversations = DtoConversionUtilities.convertConversationList(
                    parent.configuration.context,
                    cloudConversations);

            // Custom field data is refreshed before checking whether customizations exist.
            MobileSdkHelperKt.updateCustomFieldData();

            if(MobileSdkHelperKt.customFieldCustomizationsExist()){
                updateConversationList(conversations);
            }
        } catch (Exception e) {
            // Failures in listing, contact storage or conversion all end here: logged, recorded to
            // Crashlytics, and returned as null.
            Log.d(TAG, "Error loading conversations", e);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("==X Failed to list conversations");
            crashlytics.recordException(e);
            return null;
        }

        return conversations;
    }

    /**
     * Fetches the replacement fields once, then applies them in place to each conversation in the
     * list.
     */
    private void updateConversationList(List<Conversation> conversations) {
        String[] fields = ConversationUtils.getDynamicFieldReplacements();
        for (Conversation conversation : conversations) {
            ConversationUtils.updateGroupConversationWithCustomFields(conversation, fields);
        }
    }
}
