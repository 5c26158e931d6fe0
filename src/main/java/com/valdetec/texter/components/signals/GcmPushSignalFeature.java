/*
 * Pulls pending changes from the server and stores them locally whenever a push intent or a
 * /session/update event arrives. Each request first makes sure the user data is loaded. It then
 * fetches a SessionUpdateV2 for the session key and device UUID. The first session's messages,
 * conversations, contacts, operators and typing states go to the inherited signal handlers and the
 * local controllers. A non-null response triggers another request at once, so fetching repeats
 * until the server returns null or a call fails. Failures are counted in a static counter shared
 * by all instances, and each is retried by republishing /session/update while fewer than three
 * have occurred in a row.
 */
package com.valdetec.texter.components.signals;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageLocalController;
import com.valdetec.texter.activities.main.v2.controllers.OperatorLocalController;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.exception.RequestDeliveryFailedException;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.webclient2.ExtendedSessionController;
import com.valdetec.webclient2.dto.Contact;
import com.valdetec.webclient2.dto.Conversation;
import com.valdetec.webclient2.dto.Message;
import com.valdetec.webclient2.dto.Operator;
import com.valdetec.webclient2.dto.SessionUpdateV2;
import com.valdetec.webclient2.dto.State;
import com.valdetec.webclient2.dto.StateData;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class GcmPushSignalFeature extends AbstractSignalComponent {

    private static final String TAG = AbstractSignalComponent.class.getName();

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Inject
    @Named("sessionController")
    @Singleton
    private ExtendedSessionController sessionController;

    @Inject
    @Named("conversationLocalController")
    @Singleton
    private ConversationLocalController conversationLocalController;

    @Inject
    @Named("messageLocalController")
    @Singleton
    private MessageLocalController messageLocalController;

    @Inject
    @Named("operatorLocalController")
    @Singleton
    private OperatorLocalController operatorLocalController;

    /**
     * Guards sessionUpdateFailureCount, which is static, so every instance of this feature shares
     * one retry budget.
     */
    static ReentrantLock sessionUpdateFailureCountLock = new ReentrantLock();
    private static int sessionUpdateFailureCount = 0;

    @Override
    protected void onInit() {
        // One callback serves both subscribed events, and the event data is not read.
        Callback sessionUpdateCallback = new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                Log.d(TAG, "handleSessionUpdateRequest, begin - " + eventName);
                handleSessionUpdateRequest();
                Log.d(TAG, "handleSessionUpdateRequest, end - " + eventName);
            }
        };

        // Take in GCM based signals
        subscribe("/intent/received/com.valdetec.texter.gcm.intent.RECEIVED", sessionUpdateCallback);
        subscribe("/session/update", sessionUpdateCallback);
    }


    private void handleSessionUpdateRequest() {
        try {
            String sessionKey = getSessionKey(getContext());

            Log.d(TAG, "handleSessionUpdateRequest - Start handling");

            // If the cached user data is invalid, account setup runs first; a null result counts
            // as a delivery failure and goes through the retry counter below.
            if (!SessionSaver.getInstance(getContext()).isUserDataValid()) {
                crashlytics.log("==X User data not valid to perform session update - refreshing");
                // We are not ready to handle this session update yet.
                Log.d(TAG, "User data not valid to perform session update - refreshing ");

                if (parent.configuration.account.handleAccountSetup() == null) {
                    throw new RequestDeliveryFailedException("Could not load user.");
                }
            }

            SessionUpdateV2 sessionUpdateResponse = sessionController.updateV2(getContext(), sessionKey, getUUID(getContext()));
            Log.d("SessionUpdate", "handleSessionUpdateRequest - Response received from server");

            handleSessionUpdateResponse(sessionUpdateResponse);

            // The reset runs only after the response and all nested follow-up requests have
            // returned, so a failure counted in a nested call is cleared when this outer call
            // completes.
            sessionUpdateFailureCountLock.lock();
            sessionUpdateFailureCount = 0;
            sessionUpdateFailureCountLock.unlock();

        } catch (RequestDeliveryFailedException e) {
            sessionUpdateFailureCountLock.lock();
            sessionUpdateFailureCount += 1;
            // Example: starting from 0, the first two failures raise the count to 1 and 2 and each
            // republishes /session/update; the third reaches 3 and stops retrying until a success
            // resets it.
            boolean retry = sessionUpdateFailureCount < 3;
            sessionUpdateFailureCountLock.unlock();

            if (retry) {
                publish("/session/update");
            }

        } catch (Exception e) {
            // Any other error is also logged and recorded to Crashlytics, then follows the same
            // retry rule.
            crashlytics.log("==X Session update failed");
            crashlytics.recordException(e);

            Log.e(TAG, "Session update failed ", e);

            sessionUpdateFailureCountLock.lock();
            sessionUpdateFailureCount += 1;
            boolean retry = sessionUpdateFailureCount < 3;
            sessionUpdateFailureCountLock.unlock();

            if (retry) {
                publish("/session/update");
            }
        }
    }

    private void handleSessionUpdateResponse(SessionUpdateV2 sessionUpdateResponse) {

        Log.d(TAG, "handleSessionUpdateRequest - Response received from server");

        // A null response ends the chain of follow-up requests.
        if (sessionUpdateResponse == null) {
            crashlytics.log("==> Session update result: [{}]null");

            // There was no response
            return;
        }

        crashlytics.log("==> Session update result: [{}] response received");
        // After processing, handleSessionUpdateRequest is called again directly, so each non-null
        // response adds one level of recursion until a null response or an exception ends it.
        processSessions(sessionUpdateResponse);

        // Request another session update to ensure the queue is up to date.
        handleSessionUpdateRequest();
    }

    private void processSessions(SessionUpdateV2 sessionUpdateResponse) {
        // Only the first session of the response is used; a null or empty sessions array does
        // nothing.
        if(ArrayUtils.isEmpty(sessionUpdateResponse.getSessions())){ return; }
        SessionUpdateV2.Session session = sessionUpdateResponse.getSessions()[0];

        if(ArrayUtils.isNotEmpty(session.getMessage())){
            Log.d(TAG, "start handling SU messages");
            // The whole batch is handled under the message lock, and handleMessageSignal takes the
            // same lock again for each message, so the same thread must be able to re-acquire it.
            Lock messageLock = messageLocalController.getMessageLock();
            messageLock.lock();
            Log.d(TAG, "Acquire message lock");

            try{
                for(Message cloudMessage: sessionUpdateResponse.getSessions()[0].getMessage()){
                    handleMessageSignal(cloudMessage);
                }
            }finally {
                Log.d(TAG, "Release message lock");
                messageLock.unlock();
            }
        }

        // Kinds are handled in a fixed order: messages, conversations, contacts, operators, then
        // typing states.
        if(ArrayUtils.isNotEmpty(sessionUpdateResponse.getSessions()[0].getConversation())){
            for(Conversation cloudConversation: sessionUpdateResponse.getSessions()[0].getConversation()){
                handleConversationSignal(cloudConversation);
            }
        }

        if(ArrayUtils.isNotEmpty(sessionUpdateResponse.getSessions()[0].getContact())){
            for(Contact cloudContact: sessionUpdateResponse.getSessions()[0].getContact()){
                handleContactSignal(cloudContact);
            }
        }
        if(ArrayUtils.isNotEmpty(sessionUpdateResponse.getSessions()[0].getOperator())){
            for(Operator cloudOperator: sessionUpdateResponse.getSessions()[0].getOperator()){
                handleOperatorSignal(cloudOperator);
            }
        }
        if(ArrayUtils.isNotEmpty(sessionUpdateResponse.getSessions()[0].getState())) {
            for(State cloudState: sessionUpdateResponse.getSessions()[0].getState()){
                // Only states whose event is "typing" and that carry data are handled; others are
                // ignored.
                if(cloudState.getEvent().equals("typing") && cloudState.getData() != null){
                    handleStateTypingSignal(cloudState.getData());
                }
            }
        }
    }

    private void handleStateTypingSignal(StateData data){
        // Typing state is tracked only for operator accounts.
        if(getType(getContext()) == Account.Type.OPERATOR){

            // Only the first conversation id is used; with none, the state is dropped.
            Long conversationId = CollectionUtils.isNotEmpty(data.getConversationIds()) ?
                    (Long) CollectionUtils.get(data.getConversationIds(), 0) : null;

            if (conversationId == null) {
                return;
            }

            // Example: with operator ids [7, 9], 7 is recorded as the first typing operator; with
            // no ids, -1 is recorded.
            Long operatorId = CollectionUtils.isNotEmpty(data.getOperatorIds()) ?
                    (Long) CollectionUtils.get(data.getOperatorIds(), 0): null;

            // First typing operator of the conversation, or -1 if none
            conversationLocalController.updateTypingOperatorId(conversationId, operatorId != null ? operatorId.longValue() : -1);

            // Typing operators other than the current one
            if (CollectionUtils.isNotEmpty(data.getOperatorIds())) {
                data.getOperatorIds().remove(getOperatorId(getContext()));
            }
            // The received list is modified in place above before being stored, and it is passed
            // along even when null or empty.
            conversationLocalController.updateTypingOperators(conversationId, data.getOperatorIds());
        }
    }


    private void handleOperatorSignal(Operator cloudOperator){
        // Null operators are skipped; others are converted to the local Operator type and saved.
        if (cloudOperator == null) {
            return;
        }
        com.valdetec.texter.dto.Operator operator = new com.valdetec.texter.dto.Operator(cloudOperator);
        operatorLocalController.save(operator);
    }
}
