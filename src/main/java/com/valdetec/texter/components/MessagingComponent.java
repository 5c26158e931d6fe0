/*
 * Handles outbound messaging and message state for the account. In onInit it subscribes to pub/sub
 * event paths, and each event becomes cloud calls through the injected web controllers plus writes
 * through the local database controllers. Single and group send and resend requests are wrapped as
 * runnables and published to "/app/workunit/enqueue" at maximum priority. Each send uploads any
 * staged JPEG, calls the cloud, then reconciles the local message row under the lock from
 * messageLocalController.getMessageLock(). Outcomes go out as "/done/..." or "/fail/..." events
 * for other listeners, and V1 sends also hold a synchronized block on this component so they stay
 * in order.
 */
package com.valdetec.texter.components;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageAttachmentLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ScheduledMessageLocalController;
import com.valdetec.texter.activities.main.v2.loader.GlideLoader;
import com.valdetec.texter.activities.main.v2.messaging.MessageUtils;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.components.scheduling.PrioritizableRunnable;
import com.valdetec.texter.components.scheduling.PriorityWorkUnitRunner;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.properties.ApplicationStatePropertiesManager;
import com.valdetec.texter.util.BitmapCacheHelper;
import com.valdetec.texter.util.DynamicFields;
import com.valdetec.texter.util.JPEGFilesHelper;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.StringUtil;
import com.valdetec.util.phone.PhoneNumberUtil;
import com.valdetec.webclient2.AttachmentController;
import com.valdetec.webclient2.MessageController;
import com.valdetec.webclient2.dto.GroupSendGeneralResponseV2;
import com.valdetec.webclient2.dto.MessageToken;
import com.valdetec.webclient2.dto.ScheduledMessageResponse;
import com.valdetec.webclient2.response.GroupV1MessageSendResponse;
import com.valdetec.webclient2.response.SimpleMessageResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

/**
 * Talks on the event bus through the inherited subscribe and publish and through parent. All
 * wiring happens in onInit, so no handler below runs until the component is initialised.
 */
public class MessagingComponent extends AbstractComponent {

    public static final String MESSAGE_TYPE_OUTBOUND = "ZO";
    private static final String TAG = MessagingComponent.class.getSimpleName();
    /**
     * Built once and reused by isPureUtf8 to test whether a body can be encoded as UTF-8.
     */
    private static CharsetEncoder utf8Encoder = Charset.forName("UTF-8").newEncoder();

    /**
     * Cloud message endpoints used here: single, group and V1 sends, delete, read and unread,
     * unread count, single-message fetch, and scheduled-message fetch and delete.
     */
    @Inject
    @Named("messageController")
    @Singleton
    private MessageController messageController;

    /**
     * Used only by cloudSend and groupSend to upload staged JPEG bytes; the storage key it returns
     * is sent with the message and saved on the attachment row.
     */
    @Inject
    @Named("attachmentController")
    @Singleton
    private AttachmentController attachmentController;

    /**
     * Local message table access; it also hands out the Lock that the send, resend, failure and
     * inline-reply paths take around their read-then-write steps on message rows.
     */
    @Inject
    @Named("messageLocalController")
    @Singleton
    private MessageLocalController messageLocalController;

    /**
     * Stores attachment rows for sent messages and for scheduled messages (linked by task id).
     */
    @Inject
    @Named("messageAttachmentLocalController")
    @Singleton
    private MessageAttachmentLocalController messageAttachmentLocalController;

    @Inject
    @Named("conversationLocalController")
    private ConversationLocalController conversationLocalController;

    @Inject
    @Named("scheduledMessageLocalController")
    private ScheduledMessageLocalController scheduledMessageLocalController;

    /**
     * Takes Crashlytics breadcrumbs and recorded exceptions on the send and fetch paths;
     * deleteScheduledMessage looks up the instance again instead of using this field.
     */
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Handlers for delete, read, unread, unread count and the scheduled-message load call the
     * cloud directly inside notify. The send paths defer their network work to work units.
     */
    @Override
    protected void onInit() {


        // V1 send: the whole sendV1Message call, including its blocking network request, is
        // deferred to the work-unit queue instead of running inside notify.
        subscribe("/account/message/send", new Callback() {
            @Override
            public void notify(String path, EventData request) throws Exception {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        sendV1Message(request);
                    }
                };

                // The enqueue event carries the runnable together with its priority; PRIORITY_MAX
                // puts user-initiated sends ahead of other queued work.
                parent.publish("/app/workunit/enqueue", new PrioritizableRunnable(runnable, PriorityWorkUnitRunner.PRIORITY_MAX));

            }
        });
        // V1 resend, deferred the same way as the V1 send above.
        subscribe("/account/message/resend", new Callback() {

            @Override
            public void notify(String eventName, final EventData request) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        resendV1Message(request);
                    }
                };

                parent.publish("/app/workunit/enqueue", new PrioritizableRunnable(runnable, PriorityWorkUnitRunner.PRIORITY_MAX));
            }
        });

        // No wrapper here because sendMessage(Message, long) enqueues its own network work after
        // extracting the payload.
        subscribe("/account/messaging/send", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {
                sendMessage(data);
            }
        });



        // Resend of a non-V1 message; resendMessage updates the local row at once and enqueues the
        // network part.
        subscribe("/account/messaging/resend", new Callback() {
            @Override
            public void notify(String eventName, EventData data) {
                resendMessage(data);
            }
        });



        // Group send; payload layout is read by sendGroupMessage(EventData).
        subscribe("/account/group/send", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {
                sendGroupMessage(data);
            }
        });

        // Group resend; the recipients come with the event and are normalised before sending.
        subscribe("/account/messaging/group/resend", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {
                resendGroupMessage(data);
            }
        });

        // Payload: local database id (Integer) first, cloud message id (Long) second.
        subscribe("/account/message/delete", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {
                deleteMessage(data);
            }
        });

        // Events on this path delete a scheduled message whose task id is the first payload item.
        subscribe("/messaging/schedule", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {
                deleteScheduledMessage(data);
            }
        });

        // Marks one message unread, locally first and then on the cloud.
        subscribe("/account/message/unread", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {
                unreadMessage(data);
            }
        });

        // The count fetched here is republished on "/unread/count/new" and stored by the next
        // handler.
        subscribe("/account/message/unreadcount", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {
                getUnreadCount();
            }
        });

        // Receives the count published by getUnreadCount and persists it for later reads.
        subscribe("/unread/count/new", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {
                int unreadCount = EventDataUtil.getInteger(data, 0, 0);
                Context context = getContext();
                // Stored in the private "convers_data" preferences under "UNREAD"; apply() queues
                // the disk write without blocking the handler.
                SharedPreferences preferences = context.getSharedPreferences("convers_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("UNREAD", unreadCount);
                editor.apply();
            }
        });

        // One-shot handler: runs the local controller's bulk status update once, logs how many
        // rows it touched, then removes itself.
        subscribe("/update/messages/status", new Callback() {

            @Override
            public void notify(String eventName, EventData data) {

                int count = messageLocalController.updateMessagesStatusByQueuingStatusAndEmptyId();
                Log.w(TAG, "Status of sending messages updated " + count + " time(s)");

                // Passing this callback instance unsubscribes this handler, so later events on the
                // path are ignored.
                parent.unsubscribe("/update/messages/status", this);

            }
        });

        subscribe("/account/message/read", new Callback() {

            @Override
            public void notify(String eventName, EventData data) throws Exception {

                // The payload is the cloud message id, the same id that is sent to the cloud and
                // used to update the local row.
                final long messageId = EventDataUtil.getExtra(Long.class, data, 0);

                // Double-brace initialisation creates a one-element set, because
                // readMessagesOnCloud takes a set of ids.
                Set<Long> unreadMessageIds = new HashSet<Long>() {{
                    add(messageId);
                }};

                // The local row is marked read, and the done event carries the id set, only when
                // the cloud reports success; on failure or an exception nothing changes locally.
                if (readMessagesOnCloud(unreadMessageIds)) {
                    messageLocalController.readMessage(messageId);
                    publish("/done/account/message/read", unreadMessageIds);
                }
            }
        });

        subscribe("/account/conversation/read", new Callback() {

            // Synchronized on the anonymous callback instance, so overlapping conversation-read
            // events are handled one at a time.
            @Override
            public synchronized void notify(String eventName, EventData data) {
                // A null or empty fingerprint ends the handler without any cloud or local change.
                String fingerprint = EventDataUtil.getString(data, 0);
                if (StringUtil.isNullOrEmpty(fingerprint)) {
                    return;
                }

                // Unread ids are looked up for this device and conversation. A null result means
                // nothing to do; an empty set means only the conversation's read marker needs
                // clearing.
                Set<Long> idsUnreadMessages = parent.configuration.data.getIdsUnreadMessages(SessionSaver.getInstance(parent.configuration.context).getDeviceId(), fingerprint);
                if (idsUnreadMessages == null) {
                    Log.w(TAG, "Try to read conversation: nothing to do.");
                    return;
                }

                if (idsUnreadMessages.isEmpty()) {
                    Log.w(TAG, "Try to read conversation: updating unread count only.");
                    parent.configuration.data.markConversationReadByFingerprint(fingerprint);
                    // With no unread messages, no cloud call is made; the conversation marker is
                    // cleared locally and a done event is published.
                    publish("/done/account/message/load/cloud/request");
                    return;
                }

                // The conversation marker and the message rows are updated only after the cloud
                // accepts the read. If it fails, the same ids are still unread locally and are
                // found again on the next event.
                if (readMessagesOnCloud(idsUnreadMessages)) {
                    parent.configuration.data.markConversationReadByFingerprint(fingerprint);
                    messageLocalController.readMessages(idsUnreadMessages);
                    parent.publish("/done/account/conversation/read");
                }
            }
        });

        // Inline replies typed into a notification arrive here as an Intent and are sent like
        // normal messages.
        subscribe("/intent/received/com.valdetec.texter.intent.action.INLINE_REPLY", new Callback() {
            @Override
            public void notify(String eventName, EventData data) throws Exception {
                inlineReply(data);
            }
        });

        // Fetches the conversation's scheduled messages, caches them locally and publishes them
        // sorted along with the fingerprint. A null response or an empty task list publishes an
        // empty list, so listeners always get a reply.
        subscribe("/messaging/scheduledMessages/load", new Callback() {
            @Override
            public void notify(String eventName, EventData data) throws Exception {
                List<ScheduledMessage> scheduledMessages = new ArrayList<>();
                String fingerprint = EventDataUtil.getString(data,0);
                ScheduledMessageResponse scheduledMessageResponse = cloudGetScheduledMessages(fingerprint);
                // cloudGetScheduledMessages returns null on IOException, which leads to the same
                // empty result as a response with no tasks.
                List scheduledMessagesResult = scheduledMessageResponse != null ? scheduledMessageResponse.getTasks() : null;
                if (scheduledMessagesResult != null && scheduledMessagesResult.size() > 0){
                    Log.d("Scheduled Messaging", "Number of scheduled messages received from the Server: " + scheduledMessagesResult.size());
                    // Server DTOs are converted into local ScheduledMessage objects before saving,
                    // and those objects are what gets published.
                    scheduledMessages = DtoConversionUtilities.convertScheduledMessageList(parent.configuration.context,scheduledMessagesResult);
                    updateValuesLocally(scheduledMessages,fingerprint);
                }
                // Sorted by ScheduledMessage's natural ordering; the empty list from a failed
                // fetch is left as is.
                Collections.sort(scheduledMessages);
                Log.d("Scheduled Messaging", "Done receiving scheduled messages");
                publish("/done/messaging/scheduledMessages/load", scheduledMessages,fingerprint);
            }
        });
    }

    /**
     * Saves each scheduled message, and for one with an attachment key also saves an image
     * attachment row and fills attachmentsUrls. The URL is set before
     * scheduledMessageLocalController.save, so the stored message already includes it.
     */
    protected void updateValuesLocally(List<ScheduledMessage> schMessages, String convFingerprint) {
        // A null or empty list returns before anything is saved or logged.
        if (CollectionUtil.isNullOrEmpty(schMessages)) return;
        for (ScheduledMessage message: schMessages) {
            if (!StringUtil.isNullOrEmpty(message.attachmentsKeys)){
                // The whole attachmentsKeys string is used as one storage key, both for the
                // attachment row and for the URL.
                MessageAttachment attachment = createScheduledMessageImageAttachment(message.taskId, message.attachmentsKeys);
                message.attachmentsUrls = getImageUrl(message.attachmentsKeys);
                // Saving the attachment data locally
                messageAttachmentLocalController.saveScheduledMessageAttachment(attachment);
            }
            // Saving the message in the data base
            scheduledMessageLocalController.save(message);
        }
        Log.d("Scheduled Messaging", "Scheduled messages stored in the database: " + schMessages.size());
    }

    /**
     * Builds an unsaved image/jpeg attachment row with id 0, linked to a scheduled message by task
     * id rather than by a message id.
     */
    private MessageAttachment createScheduledMessageImageAttachment(String taskId, String attachmentKey) {
        MessageAttachment attachment = new MessageAttachment();
        attachment.deviceId = getDeviceId(parent.configuration.context);
        attachment.mimeType = "image/jpeg";
        attachment.setId(0L);
        attachment.scheduledMessageId = taskId;
        attachment.storageKey = attachmentKey;
        return attachment;
    }

    /**
     * Builds the hosted-content URL from the stored API base URL, adding the session parameter
     * only when a session key is stored. Example: base B, key K and session S give B +
     * "/hostedContent/get?session=S&storageKey=K"; with no session the result is B +
     * "/hostedContent/get?storageKey=K".
     */
    private String getImageUrl(String attachmentKey) {
        String sesKey = SessionSaver.getInstance(getContext()).getSessionKey();
        String apiBaseUrl = SessionSaver.getInstance(getContext()).getApiBaseUrl();
        String url = (sesKey == null) ? apiBaseUrl + "/hostedContent/get?storageKey=" + attachmentKey
                : apiBaseUrl + "/hostedContent/get?session=" + sesKey + "&storageKey=" + attachmentKey;
        return url;
    }

    /**
     * Returns false both when the cloud reports failure and when the call throws, so callers treat
     * either case as "leave local state unchanged".
     */
    private boolean readMessagesOnCloud(Set<Long> idsUnreadMessages) {
        String sessionKey = getSessionKey(getContext());
        boolean success = false;
        try {
            success = messageController.readMessages(getContext(), sessionKey, idsUnreadMessages);
        } catch (Exception e) {
            Log.e(TAG, "Error while readMessages()");
        }
        return success;
    }

    /**
     * Optimistic delete: the local row is flagged first and the cloud call follows. If the cloud
     * call fails or throws, the local flag stays and no done event is published.
     */
    private void deleteMessage(EventData data) {
        final int dbMessageId = EventDataUtil.getExtra(Integer.class, data, 0);
        final long cloudMessageId = EventDataUtil.getExtra(Long.class, data, 1);

        //Marksdeleted this message in the local DB immediately to provide user with immediate feedback
        messageLocalController.markDeletedByLocalDbId(dbMessageId);

        String sessionKey = getSessionKey(getContext());

        //Now delete on the server
        try {
            // The cloud delete uses the cloud id, while the local flag above was set by local
            // database id; both ids must come with the event.
            boolean success = messageController.deleteMessage(getContext(), sessionKey, cloudMessageId);

            if (success) {
                publish("/done/account/message/delete");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same optimistic order for scheduled messages: the local row is removed before the cloud
     * delete, and cloud failures are recorded to Crashlytics but not undone.
     */
    private void deleteScheduledMessage(EventData data) {
        final String convScheduledId = EventDataUtil.getExtra(String.class, data, 0);

        //Marksdeleted this message in the local DB immediately to provide user with immediate feedback
        scheduledMessageLocalController.deleteScheduledMessage(convScheduledId);

        String sessionKey = getSessionKey(getContext());

        //Now delete on the server
        try {
            // Success publishes "/done/messaging/schedule" without the task id.
            boolean success = messageController.deleteScheduledMessage(getContext(), sessionKey, convScheduledId);

            if (success) {
                publish("/done/messaging/schedule");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Unlike read, the local row is marked unread before the cloud call and stays unread even if
     * the cloud call fails; the done event carries the message id.
     */
    private void unreadMessage(EventData data) {
        final long messageId = EventDataUtil.getExtra(Long.class, data, 0);
        String sessionKey = getSessionKey(getContext());
        Set<Long> listIds = new HashSet<Long>() {{
            add(messageId);
        }};
        messageLocalController.unreadMessage(messageId);
        try {
            boolean success = messageController.unreadMessage(getContext(), sessionKey, listIds);
            if (success) {
                publish("/done/account/message/unread", messageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null count publishes nothing, so the stored UNREAD value keeps its previous value;
     * exceptions are only printed.
     */
    private void getUnreadCount() {
        final String sessionKey = getSessionKey(getContext());
        try {
            Integer count = messageController.getUnreadCount(getContext(), sessionKey);
            if (count != null) {
                publish("/unread/count/new", count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Payload: the Message first and an optional image key second.
     */
    private void sendMessage(EventData data) {
        final Message message = EventDataUtil.getExtra(Message.class, data, 0);
        Long imageKey = EventDataUtil.getExtra(Long.class, data, 1);

        // A missing image key becomes 0, which the send code reads as "no attachment".
        if (imageKey == null) {
            imageKey = (long) 0;
        }

        sendMessage(message, imageKey);
    }

    /**
     * Finds an image key for a stored attachment path before resending. It reuses the key
     * JPEGFilesHelper already holds for that path, or registers the path under a new key taken
     * from the current time in milliseconds so cloudSend can load the file again.
     */
    private void resendMessage(EventData data) {
        final Message resendMessage = EventDataUtil.getExtra(Message.class, data, 0);
        long tempImageKey = 0;
        // Without attachments, or with a null or empty attachment path, the key stays 0 and the
        // resend is text only.
        if (resendMessage.hasAttachments && resendMessage.attachmentKey != null && !resendMessage.attachmentKey.isEmpty()) {
            Long imageKey = JPEGFilesHelper.getInstance().getKey(resendMessage.attachmentKey);
            if (imageKey == null) {
                tempImageKey = System.currentTimeMillis();
                JPEGFilesHelper.getInstance().addPathToMemory(tempImageKey, resendMessage.attachmentKey);
            } else {
                tempImageKey = imageKey;
            }
        }

        resendMessage(resendMessage, tempImageKey);
    }

    /**
     * Payload layout: message, optional image key (null becomes 0), recipient list, group id,
     * dynamic-field flag.
     */
    private void sendGroupMessage(EventData data) {
        final Message message = EventDataUtil.getExtra(Message.class, data, 0);
        Long imageKey = EventDataUtil.getExtra(Long.class, data, 1);
        if (imageKey == null) {
            imageKey = (long) 0;
        }
        // Unchecked cast; the list is passed on as given, without E.164 normalisation.
        List<String> addresses = (List<String>) EventDataUtil.getExtra(data, 2);
        long groupId = EventDataUtil.getExtra(Long.class, data, 3);
        boolean hasDynamicField = EventDataUtil.getBoolean(data, 4);
        sendGroupMessage(message, imageKey, addresses, groupId, hasDynamicField);
    }

    /**
     * Payload holds only the message and the recipients; the group id and the dynamic-field flag
     * are later derived from the message itself.
     */
    private void resendGroupMessage(EventData data) {
        final Message resendMessage = EventDataUtil.getExtra(Message.class, data, 0);
        final List<String> addresses = EventDataUtil.getList(String.class, data, 1);

        long tempImageKey = 0;
        // Same image-key recovery as resendMessage(EventData): reuse the helper's key for the path
        // or register the path under the current millisecond time.
        if (resendMessage.hasAttachments && resendMessage.attachmentKey != null && !resendMessage.attachmentKey.isEmpty()) {
            Long imageKey = JPEGFilesHelper.getInstance().getKey(resendMessage.attachmentKey);
            if (imageKey == null) {
                tempImageKey = System.currentTimeMillis();
                JPEGFilesHelper.getInstance().addPathToMemory(tempImageKey, resendMessage.attachmentKey);
            } else {
                tempImageKey = imageKey;
            }
        }
        resendGroupMessage(resendMessage, tempImageKey, addresses);
    }

    /**
     * True when the encoder can encode the whole text as UTF-8; the single-recipient send paths
     * use it to decide whether to normalise the destination to E.164.
     */
    public static boolean isPureUtf8(String text) {
        return utf8Encoder.canEncode(text);
    }

    /**
     * Marks the row QUEUED_1 / PREPPING under the message lock before anything is queued, so the
     * retry shows at once. The enqueued part then sends, reconciles the row with the cloud id and
     * reports done or fail.
     */
    private void resendMessage(final Message resendMessage, final long imageKey) {

        resendMessage.statusCode = Message.MessageStatusCode.QUEUED_1;
        resendMessage.transmissionState = String.valueOf(Message.MessageTransmissionState.PREPPING);

        // A random UUID is assigned only when there is no external id; an existing one is kept for
        // the retry.
        if (resendMessage.externalId == null || resendMessage.externalId.isEmpty()) {
            resendMessage.externalId = UUID.randomUUID().toString();
        }

        // The pre-send update runs under the shared lock so it does not interleave with another
        // path's read-then-write on the same table.
        final Lock messageLock = messageLocalController.getMessageLock();
        messageLock.lock();
        try {
            messageLocalController.updateByLocalDbId(resendMessage);
        } finally {
            messageLock.unlock();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String to = resendMessage.address;
                    // The address is converted to E.164 when an image is attached or the body is
                    // UTF-8 encodable; otherwise the raw stored address is sent.
                    if (((imageKey > 0) || isPureUtf8(resendMessage.body))) {
                        //Converting messaging address to E164 format.  If it is valid so in E164 form then return this E164 version.
                        to = PhoneNumberUtil.optE164PhoneNumber(resendMessage.address, SessionSaver.getInstance(parent.configuration.context).getRegionCode());
                    }
                    // Read before cloudSend, which releases the cached bitmap and JPEG path for
                    // this key after a successful upload; the height is then stored on the
                    // attachment row.
                    int height = GlideLoader.getInstance(parent.configuration.context.getApplicationContext()).getHeight(imageKey);
                    SimpleMessageResponse responseV1 = cloudSend(to, resendMessage.externalId, resendMessage.body, imageKey);
                    // Sentinels: -1 and an empty fingerprint stay in place when the response is
                    // null, so the checks below turn that case into an IOException.
                    long messageId = -1;
                    String fingerprint = "";

                    if (responseV1 != null) {
                        messageId = responseV1.getId();
                        fingerprint = responseV1.getFingerprint();
                        if (imageKey > 0) {
                            // An attachment row is saved only if none exists yet for this message
                            // id and storage key, so a repeated send does not duplicate it. The
                            // forced cloud reload of the message's attachments is published either
                            // way.
                            if(messageAttachmentLocalController.list(messageId, responseV1.getAttachmentKey()).size() == 0){
                                MessageAttachment attachment = createImageAttachment(messageId, responseV1.getAttachmentKey(), height);
                                messageAttachmentLocalController.save(attachment);
                            }
                            parent.publish("/account/messageattachment/load/cloud/force", messageId);
                        }
                    }

                    // messageId below 1 covers a null response and a zero or negative id; it
                    // routes to the IOException handler, which marks the row as ERROR.
                    if (messageId < 1) {
                        throw new IOException("Can not read messageId from response while resending message");
                    }

                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Success");

                    // In V1 sessions the local row takes the cloud id and a fresh date, and the
                    // fingerprint is refreshed by a separate fetch. Other sessions keep the
                    // response fingerprint and leave the row as written before sending.
                    if (SessionSaver.getInstance(getContext()).isV1()) {
                        resendMessage.id = messageId;
                        resendMessage.date = new Date();

                        messageLock.lock();
                        try {
                            // If exactly one row already carries the cloud id, the local draft row
                            // is deleted instead of updated, so the message is not stored twice.
                            // Any other count updates the draft in place.
                            int preexistingMessageId = messageLocalController.getMessagesCountById(messageId);
                            if (preexistingMessageId == 1) {
                                messageLocalController.deleteByLocalDbId(resendMessage._id);
                            } else {
                                messageLocalController.updateByLocalDbId(resendMessage);
                            }
                        } finally {
                            messageLock.unlock();
                        }

                        // cloudGet returns null on IOException, in which case the fingerprint from
                        // the send response is kept.
                        com.valdetec.webclient2.dto.Message messageDto = cloudGet(messageId);
                        if (messageDto != null) {
                            fingerprint = messageDto.getFingerprint();
                        }
                    }

                    // A missing or whitespace-only fingerprint is treated like a missing id: the
                    // send is reported as failed even though the cloud accepted it.
                    if (fingerprint == null || fingerprint.trim().isEmpty()) {
                        throw new IOException("Can not read fingerpring from response while resending message");
                    }

                    // When the message had no fingerprint before the resend, the new fingerprint
                    // is announced on "/done/conversation/created".
                    if (resendMessage.fingerprint == null) {
                        if (!fingerprint.isEmpty()) {
                            parent.publish("/done/conversation/created", fingerprint);
                        }
                    }

                    parent.publish("/done/account/messaging/message-sent");
                    // The boolean false marks a single-recipient send; the group paths publish
                    // true on the same kind of event.
                    parent.publish("/done/account/messaging/resend", fingerprint,false);
                } catch (IOException ex) {
                    crashlytics.log(String.format("==X Failed to send cloud message (to: {%s}, body:{%s})", resendMessage.address, resendMessage.body));
                    crashlytics.recordException(ex);
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
                    handleCloudSendError(resendMessage, false);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send cloud message", e);
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
                    handleCloudSendError(resendMessage, false);
                }
            }
        };

        parent.publish("/app/workunit/enqueue", new PrioritizableRunnable(runnable, PriorityWorkUnitRunner.PRIORITY_MAX));
    }

    /**
     * Send a text message and persist the results in the local database.
     *
     * @param message the message to send
     */
    private void sendMessage(final Message message, final long imageKey) {
        // Unlike resendMessage, nothing is written to the local row before the work unit runs;
        // status and id are written only after the cloud returns an id.
        final Lock messageLock = messageLocalController.getMessageLock();
        final String to = message.address;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String dest = to;
                    // Same destination rule as the resend: E.164 when an image is attached or the
                    // body is UTF-8 encodable, otherwise the address as given.
                    if (((imageKey > 0) || isPureUtf8(message.body))) {
                        dest = PhoneNumberUtil.optE164PhoneNumber(to, SessionSaver.getInstance(parent.configuration.context).getRegionCode());
                    }
                    // Height is read before cloudSend releases the staged bitmap and path for this
                    // key.
                    int height = GlideLoader.getInstance(parent.configuration.context.getApplicationContext()).getHeight(imageKey);
                    // A null external id is passed through unchanged; this path does not generate
                    // one.
                    SimpleMessageResponse responseV1 = cloudSend(dest, message.externalId, message.body, imageKey);
                    long messageId = -1;
                    String fingerprint = "";
                    if (responseV1 != null) {
                        messageId = responseV1.getId();
                        fingerprint = responseV1.getFingerprint();
                        Log.d("SEND_MESSAGE", "new message sent");
                        if (imageKey > 0) {
                            // Attachment row saved only when none exists for this id and storage
                            // key; the forced attachment reload follows regardless.
                            if(messageAttachmentLocalController.list(messageId, responseV1.getAttachmentKey()).size() == 0){
                                MessageAttachment attachment = createImageAttachment(messageId,responseV1.getAttachmentKey(), height);
                                messageAttachmentLocalController.save(attachment);
                            }
                            parent.publish("/account/messageattachment/load/cloud/force", messageId);
                        }
                    }

                    // A null response or an id below 1 becomes an IOException and marks the
                    // message as failed.
                    if (messageId < 1) {
                        throw new IOException("Can not read messageId from response while sending message");
                    }

                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Success");

                    // The cloud id and QUEUED_1 / PREPPING are set on the object before the locked
                    // reconcile, so whichever branch runs writes or discards the same state.
                    message.id = messageId;
                    message.statusCode = Message.MessageStatusCode.QUEUED_1;
                    message.transmissionState = String.valueOf(Message.MessageTransmissionState.PREPPING);

                    messageLock.lock();
                    try {
                        // A count of exactly 1 means another row already has this cloud id, so the
                        // draft row is deleted; otherwise the draft is updated by its local id.
                        int preexistingMessageId = messageLocalController.getMessagesCountById(messageId);
                        if (preexistingMessageId == 1) {
                            messageLocalController.deleteByLocalDbId(message._id);
                        } else {
                            messageLocalController.updateByLocalDbId(message);
                        }
                    } finally {
                        messageLock.unlock();
                    }

                    // Here the local row is written for every session type first; only the
                    // fingerprint refresh is V1-specific.
                    if (SessionSaver.getInstance(getContext()).isV1()) {
                        com.valdetec.webclient2.dto.Message messageDto = cloudGet(messageId);
                        if (messageDto != null) {
                            fingerprint = messageDto.getFingerprint();
                        }
                    }

                    if (fingerprint == null || fingerprint.trim().isEmpty()) {
                        throw new IOException("Can not read fingerpring from response while sending message");
                    }

                    // A message with no fingerprint before sending announces the conversation that
                    // the send created.
                    if (message.fingerprint == null) {
                        parent.publish("/done/conversation/created", fingerprint);
                    }

                    parent.publish("/done/account/messaging/message-sent");
                    // The boolean false marks a single-recipient send for listeners of
                    // "/done/account/messaging/send".
                    parent.publish("/done/account/messaging/send", fingerprint,false);
                } catch (IOException ex) {
                    // The IOException path adds a Crashlytics breadcrumb and recorded exception;
                    // the generic path below only logs.
                    crashlytics.log(String.format("==X Failed to send cloud message (to: {%s}, body:{%s})", to, message.body));
                    crashlytics.recordException(ex);
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
                    handleCloudSendError(message, false);
                    Log.e("SEND_MESSAGE_EROR",ex.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send cloud message", e);
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
                    handleCloudSendError(message, false);
                    Log.e("SEND_MESSAGE_ERROR",e.getMessage());
                }

            }
        };

        parent.publish("/app/workunit/enqueue", new PrioritizableRunnable(runnable, PriorityWorkUnitRunner.PRIORITY_MAX));
    }

    /**
     * Same pre-send status update as resendMessage, followed by a
     * "/done/account/messaging/message-prepared" event once the row is saved and before the work
     * unit is queued.
     */
    private void resendGroupMessage(final Message resendMessage, final Long fixImageKey, final List<String> tempDests) {

        resendMessage.statusCode = Message.MessageStatusCode.QUEUED_1;
        resendMessage.transmissionState = String.valueOf(Message.MessageTransmissionState.PREPPING);

        if (resendMessage.externalId == null || resendMessage.externalId.isEmpty()) {
            resendMessage.externalId = UUID.randomUUID().toString();
        }

        final Lock messageLock = messageLocalController.getMessageLock();
        messageLock.lock();
        try {
            messageLocalController.updateByLocalDbId(resendMessage);
        } finally {
            messageLock.unlock();
        }

        parent.publish("/done/account/messaging/message-prepared");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // The dynamic-field flag is recomputed from the body, since the resend event does
                // not carry it.
                boolean hasDynamicField = DynamicFields.hasDynamicField(resendMessage.body);
                long groupId;
                try {
                    // The group id is parsed from the address after the "group:/" text is removed,
                    // so "group:/42" gives 42. An address that does not parse gives 0, the value
                    // that triggers the conversation-created event below.
                    groupId = Long.parseLong(resendMessage.address.replace("group:/",""));
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getMessage());
                    groupId = 0;
                }

                // Every recipient is normalised to E.164 with the session region code, whatever
                // the body or attachment.
                List<String> dests = new ArrayList<>();
                for (int i = 0; i < tempDests.size(); i++) {
                    dests.add(PhoneNumberUtil.optE164PhoneNumber(tempDests.get(i), SessionSaver.getInstance(parent.configuration.context).getRegionCode()));
                }

                long messageId = -1;
                String fingerprint = "";

                try {
                    // Height is taken before groupSend releases the staged image for this key.
                    int height = GlideLoader.getInstance(parent.configuration.context.getApplicationContext()).getHeight(fixImageKey);
                    GroupSendGeneralResponseV2.GroupSendResponseV2 responseV2 = groupSend(groupId, dests, resendMessage.externalId, resendMessage.body, fixImageKey, hasDynamicField);
                    if (responseV2 != null) {
                        messageId = responseV2.getMessageId();
                        fingerprint = responseV2.getFingerprint();
                        // Attachment row saved only when none exists for this id and storage key;
                        // the forced attachment reload follows regardless.
                        if (fixImageKey > 0) {
                            if(messageAttachmentLocalController.list(messageId,responseV2.getAttachmentKey()).size() == 0){
                                MessageAttachment attachment = createImageAttachment(messageId, responseV2.getAttachmentKey(),height);
                                messageAttachmentLocalController.save(attachment);
                            }
                            parent.publish("/account/messageattachment/load/cloud/force", messageId);
                        }
                    }

                    // The id and the fingerprint are checked together; either one missing fails
                    // the whole resend.
                    if (messageId < 1 || fingerprint == null || fingerprint.trim().isEmpty()) {
                        throw new IOException("Can not read messageId and/or fingerpring from response while resending group message");
                    }

                    // Unlike sendGroupMessage, the success path does not write the cloud id back
                    // to the local row; the row keeps the state written before sending.
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Success");

                    // Group id 0 announces the returned fingerprint as a newly created
                    // conversation.
                    if (groupId == 0) {
                        if (!fingerprint.isEmpty()) {
                            parent.publish("/done/conversation/created", fingerprint);
                        }
                    }

                    parent.publish("/done/account/messaging/message-sent");
                    // The boolean true marks a group send for listeners of
                    // "/done/account/messaging/send".
                    parent.publish("/done/account/messaging/send", fingerprint,true);
                } catch (IOException ex) {
                    // On failure, handleCloudSendError is called with isGroup true, so no
                    // per-contact failure notification is published.
                    crashlytics.log(String.format("==X Failed to send cloud message (to: {%s}, body:{%s})", tempDests.toString(), resendMessage.body));
                    crashlytics.recordException(ex);
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
                    handleCloudSendError(resendMessage, true);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send cloud message", e);
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
                    handleCloudSendError(resendMessage, true);
                }
            }
        };

        parent.publish("/app/workunit/enqueue", new PrioritizableRunnable(runnable, PriorityWorkUnitRunner.PRIORITY_MAX));
    }

    /**
     * The caller supplies the group id, recipients and dynamic-field flag; recipients are sent as
     * given, without E.164 normalisation.
     */
    private void sendGroupMessage(final Message message, final long imageKey, final List<String> dests, final long groupId, final boolean hasDynamicField) {
        final Lock messageLock = messageLocalController.getMessageLock();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long messageId = -1;
                String fingerprint = "";

                try {
                    // Height is read before groupSend releases the staged bitmap and path for this
                    // key.
                    int height = GlideLoader.getInstance(parent.configuration.context.getApplicationContext()).getHeight(imageKey);

                    GroupSendGeneralResponseV2.GroupSendResponseV2 responseV2 = groupSend(groupId, dests, message.externalId, message.body, imageKey, hasDynamicField);
                    if (responseV2 != null) {
                        messageId = responseV2.getMessageId();
                        fingerprint = responseV2.getFingerprint();
                        if (imageKey > 0) {
                            // Attachment row saved only when none exists for this id and storage
                            // key; the forced attachment reload follows regardless.
                            if(messageAttachmentLocalController.list(messageId, responseV2.getAttachmentKey()).size() == 0){
                                MessageAttachment attachment = createImageAttachment(messageId, responseV2.getAttachmentKey(), height);
                                messageAttachmentLocalController.save(attachment);
                            }
                            parent.publish("/account/messageattachment/load/cloud/force", messageId);
                        }
                    }

                    // A null response, an id below 1, or a blank fingerprint all fail the send
                    // through the IOException handler.
                    if (messageId < 1 || fingerprint == null || fingerprint.trim().isEmpty()) {
                        throw new IOException("Can not read messageId and/or fingerpring from response while sending group message");
                    }

                    // Cloud id and status are set before the locked reconcile, as in the
                    // single-recipient send.
                    message.id = messageId;
                    message.statusCode = Message.MessageStatusCode.QUEUED_1;
                    message.transmissionState = String.valueOf(Message.MessageTransmissionState.PREPPING);

                    messageLock.lock();
                    try {
                        // Exactly one existing row with this cloud id deletes the draft; any other
                        // count updates the draft by its local id.
                        int preexistingMessageId = messageLocalController.getMessagesCountById(messageId);
                        if (preexistingMessageId == 1) {
                            messageLocalController.deleteByLocalDbId(message._id);
                        } else {
                            messageLocalController.updateByLocalDbId(message);
                        }
                    } finally {
                        messageLock.unlock();
                    }
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Success");
                    // Group id 0 announces the returned fingerprint as a newly created
                    // conversation.
                    if (groupId == 0) {
                        if (!fingerprint.isEmpty()) {
                            parent.publish("/done/conversation/created", fingerprint);
                        }
                    }

                    parent.publish("/done/account/messaging/message-sent");
                    parent.publish("/done/account/messaging/send", fingerprint,true);
                } catch (IOException ex) {
                    // The breadcrumb lists all recipients and the body; the failure handler is
                    // called with isGroup true.
                    crashlytics.log(String.format("==X Failed to send cloud message (to: {%s}, body:{%s})", dests.toString(), message.body));
                    crashlytics.recordException(ex);
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
                    handleCloudSendError(message, true);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send cloud message", e);
                    firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
                    handleCloudSendError(message, true);
                }



            }
        };

        parent.publish("/app/workunit/enqueue", new PrioritizableRunnable(runnable, PriorityWorkUnitRunner.PRIORITY_MAX));
    }

    /**
     * Builds an unsaved image/jpeg attachment row with id 0, linked to the cloud message id and
     * carrying this device's id and the measured image height.
     */
    private MessageAttachment createImageAttachment(long messageId, String storageKey, int height) {
        MessageAttachment attachment = new MessageAttachment();
        attachment.deviceId = getDeviceId(parent.configuration.context);
        attachment.mimeType = "image/jpeg";
        attachment.setId(0L);
        attachment.messageId = messageId;
        attachment.storageKey = storageKey;
        attachment.height = height;
        return attachment;
    }

    /**
     * Sets the message to ERROR under the shared lock. If that update throws, the error is only
     * logged and the failure events still fire.
     */
    private void handleCloudSendError(final Message message, boolean isGroup) {
        final Lock LOCK = messageLocalController.getMessageLock();
        LOCK.lock();
        try {
            Log.d("handleCloudSendError", "Changing status to error");
            message.statusCode = Message.MessageStatusCode.ERROR;
            messageLocalController.updateByLocalDbId(message);
            Log.d("handleCloudSendError", " Successfuly Changed status to error");
        } catch (Exception e) {
            Log.d("handleCloudSendError", "Failed to change status to error" + e.getMessage());
            e.printStackTrace();
            //TODO: perform a hard error, or drop the entire pending local DB table.  Change this log.
        } finally {
            LOCK.unlock();
        }

        // Published for single and group sends alike.
        parent.publish("/fail/account/messaging/send");

        if (!isGroup) {
            // Only single-recipient failures publish "/fail/notification" with fingerprint, names
            // and address.
            parent.publish("/fail/notification", message.fingerprint, message.firstName, message.lastName, message.address);
        }
    }

    //========================================
    // Cloud Wrappers
    //========================================
    private SimpleMessageResponse cloudSend(final String to, final String externalId, final String body, final Long imageKey) throws Exception {
        // The cloud is called only if the session key or the token from getAuth0Token is
        // non-blank; with both blank the send fails at once. Only the session key is passed to the
        // controllers.
        if(StringUtils.isBlank(getSessionKey(getContext()))&& StringUtils.isBlank(getAuth0Token(getContext()))){
            throw new Exception("Session key and auth0token are null");
        }
        String sessionKey = getSessionKey(getContext());
        String attachmentKey = null;
        // A nonzero key means a JPEG was staged in memory under that key. It is uploaded first and
        // its storage key goes into the send; the cached bitmap and path are released only after a
        // successful upload, so a failed upload leaves them registered.
        if (imageKey != 0) {
            JPEGFilesHelper.JPEGFile jpegFile = JPEGFilesHelper.getInstance().getJPEGFileFromMemory(imageKey);
            attachmentKey = attachmentController.uploadImage(getContext(), sessionKey, jpegFile.getFilename(), jpegFile.getBytes());
            if (attachmentKey == null) {
                // The breadcrumb records only the byte length of the failed upload.
                crashlytics.log(String.format("==X Failed to send attachment with length:{%s})", jpegFile.getBytes().length));
                throw new IOException("Attachment key is null");
            }
            BitmapCacheHelper.getInstance().releaseBitmap(imageKey);
            JPEGFilesHelper.getInstance().releasePath(imageKey);
        }
        // The attachment key (null for text only) is copied onto the response, so the caller saves
        // the attachment row under the same key the cloud stored.
        SimpleMessageResponse response = messageController.singleSendV2(getContext(), sessionKey, body, to, externalId, attachmentKey);
        response.setAttachmentKey(attachmentKey);
        return response;
    }

    private GroupSendGeneralResponseV2.GroupSendResponseV2 groupSend(final long groupId, final List<String> dests, String externalId, String body, final Long imageKey, boolean hasDynamicField) throws Exception {
        // Same blank-credential check as cloudSend.
        if(StringUtils.isBlank(getSessionKey(getContext()))&& StringUtils.isBlank(getAuth0Token(getContext()))){
            throw new Exception("Session key and auth0token are null");
        }
        String sessionKey = getSessionKey(getContext());
        String attachmentKey = null;
        // Same upload-then-release sequence as cloudSend; on a failed upload a short toast is
        // shown before the IOException is thrown.
        if (imageKey != 0) {
            JPEGFilesHelper.JPEGFile jpegFile = JPEGFilesHelper.getInstance().getJPEGFileFromMemory(imageKey);
            attachmentKey = attachmentController.uploadImage(getContext(), sessionKey, jpegFile.getFilename(), jpegFile.getBytes());
            if (attachmentKey == null) {
                Toast.makeText(getContext(), "Can't upload image!", Toast.LENGTH_SHORT).show();
                crashlytics.log("==X Failed to send attachment to group");
                throw new IOException("Attachment key is null");
            }

            JPEGFilesHelper.getInstance().releasePath(imageKey);
            BitmapCacheHelper.getInstance().releaseBitmap(imageKey);
        }
        crashlytics.log(String.format("==I Send cloud message (to: {%s}, body:{%s})", externalId, body));
        // The dynamic-field flag and the recipient list go to the group endpoint unchanged.
        GroupSendGeneralResponseV2.GroupSendResponseV2 response = messageController.groupSendV2(getContext(), sessionKey, groupId, body, dests, externalId, attachmentKey, hasDynamicField);
        // As in cloudSend, the attachment key rides on the response for the caller's attachment
        // row.
        response.setAttachmentKey(attachmentKey);
        return response;
    }

    /**
     * Fetches one message by cloud id for the active line. IOExceptions are recorded and mapped to
     * null; other exceptions reach the caller.
     */
    private com.valdetec.webclient2.dto.Message cloudGet(final long id) {
        try {
            return messageController.getMessage(getContext(), getActiveLine(getContext()), getSessionKey(getContext()), id);
        } catch (IOException e) {
            crashlytics.log(String.format("==X Failed to get cloud message (id: {%s})", id));
            crashlytics.recordException(e);
        }
        return null;
    }

    /**
     * Returns null after logging an analytics event and recording the exception when the fetch
     * throws IOException.
     */
    private ScheduledMessageResponse cloudGetScheduledMessages(String fingerprint) {
        try {
            return messageController.getScheduledMessages(getContext(), getSessionKey(getContext()), fingerprint);
        } catch (IOException e) {
            firebaseAnalyticsLogEvent(TAG, "Error_Loading_SchMessages");
            crashlytics.log("==X Failed to get scheduled messages");
            crashlytics.recordException(e);
        }
        return null;
    }

    /**
     * Derives a display file name. A file URI gives its last path segment, a content URI gives the
     * DISPLAY_NAME of the first row, and any other scheme or a blank result gives "ZW_IMG_" plus
     * the current milliseconds plus ".JPEG".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            result = uri.getLastPathSegment();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the column
                    // throws.
                    cursor.close();
                }
            }
        }
        if (!StringUtils.isNotBlank(result))
            result = "ZW_IMG_" + System.currentTimeMillis() + ".JPEG";
        return result;
    }

    /**
     * Synchronous V1 send, run inside a work unit; payload is recipients, message, dynamic-field
     * flag. On success the message takes the root id, fingerprint and token list and is appended
     * locally. On any Exception it is appended as an error row, creating or updating a
     * conversation with a temporary fingerprint when needed.
     */
    private void sendV1Message(EventData data) {
        final List<String> to = EventDataUtil.getList(String.class, data, 0);
        // Always true; both the done and fail events carry it.
        Boolean isGroupMessage = true;
        final Message message = EventDataUtil.getExtra(Message.class, data, 1);
        boolean hasDynamicField = EventDataUtil.getBoolean(data, 2);

        if (message == null) {
            crashlytics.log("v1 message is null");
            Log.e(TAG, "v1 message is null");
            return;
        }

        String errorDescription = null;
        final Date now = new Date();

        // Must be declared outside of the try block so that despite having an error,
        // we can still place the local database record for the failed messageId
        Conversation conversation = new Conversation();
        // Prepared before the try so the failure path can persist a conversation even if no
        // network call succeeds.
        conversation.lastUpdated = now;
        conversation.lastMessageDate = now;
        conversation.lastNonDeletedMessageDate = now;
        conversation.lastMessageBody = message.body;
        conversation.fingerprint = message.fingerprint;

        try {
            String sessionKey = SessionSaver.getInstance(getContext()).getSessionKey();

            // not allowing send reordering
            synchronized (this) {
                // The lock is this component instance, which resendV1Message also locks, so a V1
                // send and a V1 resend wait for each other.
                GroupV1MessageSendResponse response;
                List<MessageToken> tokens;
                try {
                    // The argument after the null is "none" when the advertisement state is
                    // enabled for the account, otherwise null.
                    response = messageController.sendMessage(getContext(), sessionKey, to, message.body, null,
                            ApplicationStatePropertiesManager.getAdvertisementEnabledState(getContext(), parent.configuration.account) ? "none" : null,
                            hasDynamicField);
                    tokens = response.getTokens();
                } catch (Exception ex) {
                    // errorDescription is set before the rethrow so the outer catch can store it
                    // on the failed message.
                    errorDescription = "messageSend threw exception";
                    throw ex;
                }

                firebaseAnalyticsLogEvent(TAG, "MessageSend__Success");
                if (CollectionUtil.isNullOrEmpty(tokens)) {
                    // An empty or null token list is a failure even though the web call returned.
                    errorDescription = "No message tokens";
                    throw new Exception("Web call didn't return any message tokens!");
                }

                //Get the ID and FP from the message token
                message.uuid = "" + response.getRoot();
                // Thrown as Error, which the catch of Exception below does not handle, so this
                // case leaves the method without the failure bookkeeping.
                if (StringUtil.exists(message.uuid)) {
                    message.id = response.getRoot();
                    message.fingerprint = response.getFingerprint();
                } else {
                    throw new Error("Could not obtain message root ID from MessageToken.  Failsafe broken.");
                }

                // If the conversation still has a temporary fingerprint from an earlier failed
                // send, its messages and its row are moved to the real fingerprint from the cloud.
                if (conversation.hasTemporaryFingerprint()) {
                    //If this is a temporary ID, let's backfil with the conversation's Native ES ID
                    parent.configuration.data.updateMessageFingerprints(conversation.fingerprint, message.fingerprint);

                    //Then update this conversation object
                    conversation.fingerprint = message.fingerprint;

                    parent.configuration.data.updateConversationByDatabaseId(conversation);
                }

                message.deviceId = getDeviceId(getContext());

                // Each token id is followed by a semicolon, so ids 11 and 12 give "11;12;".
                StringBuilder tokenString = new StringBuilder();
                for (MessageToken t : tokens) {
                    tokenString.append(t.getMessageId()).append(";");
                }
                message.tokens = tokenString.toString();
                message.sending = false;
                message.errorState = false;
                message.visible = true;

                // Appended while still inside the synchronized block, so local rows are added in
                // send order.
                parent.configuration.data.appendMessage(message);
            }

            // Published outside the synchronized block with the cloud fingerprint and the group
            // flag.
            parent.publish("/done/account/message/send", message.fingerprint, isGroupMessage);
        } catch (Exception e) {
            crashlytics.recordException(e);
            firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
            // The message is stored visible with ERROR status and the description captured above,
            // whether or not the web call was reached.
            message.sending = false;
            message.errorState = true;
            message.errorDescription = errorDescription;
            message.deviceId = getDeviceId(getContext());
            message.visible = true;
            message.statusCode = Message.MessageStatusCode.ERROR;

            // With no fingerprint, a temporary one is generated and a new conversation row is
            // stored. Its address is the recipients joined by commas, so ["a","b"] gives "a,b".
            if (StringUtil.isNullOrEmpty(message.fingerprint)) {
                //We need a fingerprint for the conversation now.  No response from fail-safe
                //So we need to create a temporary fingerprint
                conversation.generateTemporaryFingerprint();

                conversation.deviceId = getDeviceId(getContext());
                conversation.dateCreated = new Date();
                conversation.lastUpdated = conversation.dateCreated;
                conversation.lastNonDeletedMessageDate = conversation.dateCreated;
                conversation.address = StringUtil.join(",", to);
                conversation.lastMessageBody = message.body;

                //We need to persist this to the local database
                parent.configuration.data.appendConversation(conversation);

                //Update the fingerprint variable so the UI can retrieve the fakeFP for this conversation
                message.fingerprint = conversation.fingerprint;
            } else {
                // For a message already under a temporary fingerprint, the stored conversation is
                // reloaded and its timestamps and last body refreshed. If the lookup throws, the
                // locally built conversation is updated instead; if it returns null, nothing is
                // updated.
                if (Conversation.isTemporaryFingerprint(message.fingerprint)) {
                    //The FP is a fake FP, so we need to retrieve the last stored record of that conversation
                    //and update that entry.
                    try {
                        conversation = conversationLocalController.getConversationByFingerprint(message.fingerprint);
                    } catch (IOException e1) {
                        Log.d(TAG, "error get conversation");
                    }
                    if (conversation != null) {
                        // Both dates are set to the creation date, keeping the failed
                        // conversation's sort position where it started.
                        conversation.lastUpdated = conversation.dateCreated;
                        conversation.lastNonDeletedMessageDate = conversation.dateCreated;
                        conversation.lastMessageBody = message.body;

                        parent.configuration.data.updateConversation(conversation);
                    }
                }
            }

            // The failed message is appended in every failure case, after any conversation work
            // above.
            parent.configuration.data.appendMessage(message);

            parent.publish("/fail/account/message/send", message, isGroupMessage);
        }
    }

    /**
     * Same V1 flow as sendV1Message for an existing local message. Success updates or deletes the
     * local row under the message lock instead of appending; failure only publishes
     * "/fail/account/message/send" with the message and writes no error row.
     */
    private void resendV1Message(final EventData data) {
        final List<String> to = EventDataUtil.getList(String.class, data, 0);
        final Message resendMessage = EventDataUtil.getExtra(Message.class, data, 1);

        if (resendMessage == null) {
            crashlytics.log("v1 message is null");
            Log.e(TAG, "v1 message is null");
            return;
        }

        // The dynamic-field flag is recomputed from the body, since the resend payload carries
        // only recipients and message.
        boolean hasDynamicField = DynamicFields.hasDynamicField(resendMessage.body);

        final Date now = new Date();

        final Conversation conversation = new Conversation();
        conversation.lastUpdated = now;
        conversation.lastMessageDate = now;
        conversation.lastNonDeletedMessageDate = now;
        conversation.lastMessageBody = resendMessage.body;
        conversation.fingerprint = resendMessage.fingerprint;

        try {
            String sessionKey = SessionSaver.getInstance(getContext()).getSessionKey();

            // not allowing send reordering
            synchronized (this) {
                GroupV1MessageSendResponse response;
                List<MessageToken> tokens;
                try {
                    response = messageController.sendMessage(getContext(), sessionKey, to, resendMessage.body, null,
                            ApplicationStatePropertiesManager.getAdvertisementEnabledState(getContext(), parent.configuration.account) ? "none" : null,
                            hasDynamicField);
                    tokens = response.getTokens();
                } catch (Exception ex) {
                    // Rethrown unchanged; unlike sendV1Message, no error description is recorded.
                    throw ex;
                }

                firebaseAnalyticsLogEvent(TAG, "MessageSend__Success");
                if (CollectionUtil.isNullOrEmpty(tokens)) {
                    throw new Exception("Web call didn't return any message tokens!");
                }
                //Get the ID and FP from the message token
                resendMessage.uuid = "" + response.getRoot();
                if (StringUtil.exists(resendMessage.uuid)) {
                    resendMessage.id = response.getRoot();
                    resendMessage.fingerprint = response.getFingerprint();
                } else {
                    throw new Error("Could not obtain message root ID from MessageToken.  Failsafe broken.");
                }
                // Same temporary-fingerprint backfill as sendV1Message.
                if (conversation.hasTemporaryFingerprint()) {
                    //If this is a temporary ID, let's backfil with the conversation's Native ES ID
                    parent.configuration.data.updateMessageFingerprints(conversation.fingerprint, resendMessage.fingerprint);
                    //Then update this conversation object
                    conversation.fingerprint = resendMessage.fingerprint;
                    parent.configuration.data.updateConversationByDatabaseId(conversation);
                }
                resendMessage.deviceId = getDeviceId(getContext());
                StringBuilder tokenString = new StringBuilder();
                for (MessageToken t : tokens) {
                    tokenString.append(t.getMessageId()).append(";");
                }
                resendMessage.tokens = tokenString.toString();
                resendMessage.sending = false;
                resendMessage.errorState = false;
                resendMessage.visible = true;
                // A successful resend resets the row to QUEUED_1 with the current time as its
                // date.
                resendMessage.statusCode = Message.MessageStatusCode.QUEUED_1;
                resendMessage.date = new Date();

                // The message lock is taken inside the synchronized block, so this component's
                // lock is always acquired before the message lock on this path.
                final Lock messageLock = messageLocalController.getMessageLock();
                messageLock.lock();
                try {
                    // Exactly one existing row with the new cloud id deletes the retried row;
                    // otherwise the retried row is updated in place.
                    int preexistingMessageId = messageLocalController.getMessagesCountById(resendMessage.id);
                    if (preexistingMessageId == 1) {
                        messageLocalController.deleteByLocalDbId(resendMessage._id);
                    } else {
                        messageLocalController.updateByLocalDbId(resendMessage);
                    }
                } finally {
                    messageLock.unlock();
                }
            }
            // Published without arguments, unlike the non-V1 resend done event.
            parent.publish("/done/account/messaging/resend");
        } catch (Exception e) {
            crashlytics.recordException(e);
            firebaseAnalyticsLogEvent(TAG, "MessageSend__Failed");
            parent.publish("/fail/account/message/send", resendMessage);
        }
    }

    /**
     * Turns a notification reply into a normal send: builds a temporary message from the intent
     * extras, inserts it to obtain its local id, sends it without an image, and marks the
     * conversation read.
     */
    private void inlineReply(EventData data) {
        Log.d(TAG, "Inline reply");
        Intent intent = EventDataUtil.getExtra(Intent.class, data);
        // With no Intent in the payload the reply is dropped after a log line.
        if (intent == null) {
            Log.d(TAG, "Inline reply - DATA MISSING!");
            return;
        }
        // The reply text, conversation fingerprint, sender number and display name come from these
        // intent extras.
        String body = intent.getStringExtra("key_reply");
        String fingerprint = intent.getStringExtra("key_fingerprint");
        String sender = intent.getStringExtra("key_from");
        String name = intent.getStringExtra("key_name");

        SessionSaver session = SessionSaver.getInstance(getContext().getApplicationContext());
        long operatorId = session.getOperatorId();

        // The sender number is converted to E.164 and prefixed with "ptn:/" to form the message
        // address.
        String addressE164 = "ptn:/" + TexterStringUtil.convertNumberToE164(getContext(), sender);

        final Message message = MessageUtils.createTempMessage(addressE164, body, fingerprint, operatorId, name,null);
        final Lock messageLock = messageLocalController.getMessageLock();
        messageLock.lock();
        try {
            // The insert result is cast to int and kept as _id, so sendMessage's later reconcile
            // can update or delete this row by local id.
            message._id = (int) messageLocalController.insert(message);
            Log.d("SEND_MESSAGE", "Prepare new message");
        } finally {
            messageLock.unlock();
        }

        // Only enqueued, not awaited, so the read request below is published before the send
        // completes.
        sendMessage(message, 0);

        // Goes through this component's own "/account/conversation/read" handler, which marks the
        // conversation read on the cloud and locally.
        publish("/account/conversation/read", fingerprint);
    }

}
