/*
 * Deletes a conversation when "/conversation/delete" arrives on this component's own subscription.
 * The local conversation is first marked deleted by its fingerprint, then the server is asked to
 * delete it. "/done/account/conversation/delete" is published only when the server returns true.
 */
package com.valdetec.texter.components;

import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.webclient2.ConversationController;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class ConversationComponent extends AbstractComponent {

    private static final String TAG = ConversationComponent.class.getSimpleName();

    public ConversationComponent() {
        super();
    }

    @Inject
    @Named("conversationController")
    @Singleton
    private ConversationController conversationController;

    @Inject
    @Named("conversationLocalController")
    @Singleton
    private ConversationLocalController conversationLocalController;

    @Override
    protected void onInit() {
        this.subscribe("/conversation/delete", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                deleteConversation(eventData);
            }
        });

    }

    private void deleteConversation(EventData eventData) {
        // Extra 0 is the conversation fingerprint, the key used for both the local and the remote
        // delete.
        String fingerprint = EventDataUtil.getString(eventData, 0);
        String sessionKey = getSessionKey(getContext());
        try {
            // The local mark comes before the remote call, so it stays in place even when the
            // server returns false or throws. A thrown exception is only printed.
            conversationLocalController.markConversationDeletedByFingerprint(fingerprint);
            if (conversationController.deleteConversation(getContext(), fingerprint, sessionKey)) {
                publish("/done/account/conversation/delete");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
