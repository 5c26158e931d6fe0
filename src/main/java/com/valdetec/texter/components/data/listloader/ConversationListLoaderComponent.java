/*
 * Supplies the conversation-specific steps that the generic list loader runs for events under
 * "/account/conversation/load". Local reads come from `parent.configuration.data`. Each cloud page
 * comes from `ConversationController`. Before converting that page, the loader stores every
 * contact embedded in its conversations, so the contacts are saved ahead of the conversations that
 * reference them. Cloud results are merged into local storage. Conversations that match a stored
 * one are batch-updated only when their `lastUpdated` differs or is missing, and new conversations
 * are bulk-inserted.
 */
package com.valdetec.texter.components.data.listloader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Conversation;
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

public class ConversationListLoaderComponent extends ListLoaderComponent<Void, Conversation> {

    @Inject
    @Named("conversationController")
    @Singleton
    private ConversationController conversationController;

    public ConversationListLoaderComponent() {
        // Cloud pages hold 40 conversations and local pages hold 20. The same one-week interval
        // (604,800,000 ms) throttles unforced cloud loads.
        super(40, 20, "/account/conversation/load", 1000 * 60 * 60 * 24 * 7);
    }

    @Override
    protected List<Conversation> queryLocal(long directObjectAccountId, Void param) {
        return parent.configuration.data.listConversations(directObjectAccountId);
    }

    @Override
    protected List<Conversation> queryLocalPaging(long directObjectAccountId, Void param, int skip, int limit) {
        return parent.configuration.data.listConversationsPaging(directObjectAccountId, skip, limit);
    }

    @Override
    protected void updateValuesLocally(List<Conversation> values, Void param) {
        if (CollectionUtil.isNullOrEmpty(values)) {
            return;
        }
        // Storage or account data that has not been set up makes the merge a no-op rather than an
        // exception.
        if (parent == null || parent.configuration == null
                || parent.configuration.data == null) {
            return;
        }
        if (parent.configuration.account == null) {
            return;
        }
        // Nothing is written unless `SessionSaver` reports an active account, because the
        // comparison set below is read by that session's device id.
        if (!SessionSaver.getInstance(parent.configuration.context).isActiveAccountExists()) {
            return;
        }
        // The comparison set is one local page of up to 10,000 stored conversations for the
        // current device id.
        List<Conversation> availableConversations = parent.configuration.data.listConversationsPaging(SessionSaver.getInstance(parent.configuration.context).getDeviceId(), 0, 10000);
        List<Conversation> conversationToUpdate = new ArrayList<>();
        List<Conversation> conversationToInsert = new ArrayList<>();
        for (Conversation conversation : values) {
            if (conversation == null)
                continue;
            // Matching relies on `Conversation.equals` through `contains` and `indexOf`. For
            // example, a stored and an incoming conversation with equal `lastUpdated` values are
            // skipped. If the values differ, or either is null, the incoming conversation is
            // queued for update.
            if (availableConversations.contains(conversation)) {
                Conversation existingConversation = availableConversations.get(availableConversations.indexOf(conversation));
                if (existingConversation.lastUpdated == null || conversation.lastUpdated == null ||
                        existingConversation.lastUpdated.compareTo(conversation.lastUpdated) != 0) {
                    conversationToUpdate.add(conversation);
                }
            } else {
                conversationToInsert.add(conversation);
            }
        }
        // Updates and inserts are each written in a single batch call, and only when the batch is
        // not empty.
        if (conversationToUpdate.size() > 0)
            parent.configuration.data.updateConversations(conversationToUpdate);
        if (conversationToInsert.size() > 0)
            parent.configuration.data.bulkInsertConversation(conversationToInsert);
    }

    @Override
    protected List<Conversation> queryCloud(String auth0Token, Long activeLine, String sessionKey, Void param, int skip, int limit) {
        return conversationList(sessionKey, skip, limit);
    }

    public List<Conversation> conversationList(String sessionKey, int skip, int limit) {
        Set<com.valdetec.texter.dto.Contact> contactSet = new HashSet<>();
        try {
            // The session's `isV1` flag is passed through to the controller together with the
            // paging window. A null result is returned as null so the base loop reports failure.
            List<com.valdetec.webclient2.dto.Conversation> conversations = conversationController.list(parent.configuration.context, sessionKey, SessionSaver.getInstance(parent.configuration.context).isV1(), skip, limit);
            if (conversations == null) {
                return null;
            }
            // Contacts from all conversations on the page are gathered into one `Set`, so a
            // contact shared by several conversations is written once, as far as its
            // `equals`/`hashCode` allow.
            for (com.valdetec.webclient2.dto.Conversation conversation : conversations) {
                if (conversation == null)
                    continue;
                Contact[] contactsList = conversation.getContacts();
                if (contactsList == null || contactsList.length == 0) {
                    continue;
                }
                contactSet.addAll(DtoConversionUtilities.convertContactList(parent.configuration.context, Arrays.asList(contactsList)));
            }
            if (!CollectionUtil.isNullOrEmpty(contactSet)) {
                for (com.valdetec.texter.dto.Contact contact : contactSet) {
                    // This uses the same rule as the contact loader: an update that matches 0 rows
                    // is followed by an append.
                    if (0 == parent.configuration.data.updateContact(contact)) {
                        parent.configuration.data.appendContact(contact);
                    }
                }
            }
            return DtoConversionUtilities.convertConversationList(parent.configuration.context, conversations);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("==X Failed to list conversations");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    @Override
    protected String generatePreferencesKey(String auth0Token, Long activeLine, String sessionKey, Void param) {
        // Conversations have their own key prefix, so their throttle timestamp is kept apart from
        // the contact loader's.
        return "conversations_last_queried_" + sessionKey + "_" + auth0Token + "_" + activeLine;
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
        return true;
    }

}
