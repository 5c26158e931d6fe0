/*
 * Wraps the message endpoints of the cloud web client as blocking calls. Each method that does its
 * own request builds a MessageAPI proxy from RetrofitManager.getWebclient(context), runs the call
 * with execute() on the caller's thread, and unwraps the body's envelope. A missing body becomes
 * an IOException reading "Can't read response", except in the two send methods, which first reject
 * a non-2xx status and then a null body with their own messages. The only shared state is the
 * static settingsJson template, which only getScheduledMessages reads. Because execute() waits for
 * the network, these methods belong off the UI thread.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.valdetec.texter.activities.main.v2.messaging.MessageUtils;
import com.valdetec.webclient2.dto.GroupSendGeneralResponseV2;
import com.valdetec.webclient2.dto.Message;
import com.valdetec.webclient2.dto.MessageAttachment;
import com.valdetec.webclient2.dto.ScheduledMessageResponse;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.MessageAPI;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.GroupV1MessageSendResponse;
import com.valdetec.webclient2.response.MessageAttachmentsCloudResponse;
import com.valdetec.webclient2.response.MessageListResponse;
import com.valdetec.webclient2.response.SimpleMessageResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class MessageController extends AbstractCloudController {

    /**
     * This is a shared request body for getScheduledMessages. That method copies it for each call
     * and writes the caller's fingerprint into the copy's filterBy.
     */
    private static JsonObject settingsJson;

    static {
        // The template asks for page 0 with 10 items, filtered to status "Waiting" and ordered by
        // scheduledTime ascending. It is built once when the class loads.
        settingsJson = new JsonObject();
        settingsJson.addProperty("page", 0);
        settingsJson.addProperty("size", 10);
        JsonObject filterBy = new JsonObject();
        filterBy.addProperty("status", "Waiting");
        settingsJson.add("filterBy",filterBy);
        JsonObject sortBy = new JsonObject();
        sortBy.addProperty("scheduledTime","ASC");
        settingsJson.add("sortby",sortBy);
    }

    /**
     * Sends one message to a single phone number and returns the inner SimpleMessageResponse. The
     * HTTP status is checked before the body, so a 4xx or 5xx reply fails with its code and
     * message instead of with a null body.
     */
    public SimpleMessageResponse singleSendV2(Context context,
                                              String userToken,
                                              String userId,
                                              String phoneNumber,
                                              String body,
                                              String attachmentSyncId) throws IOException {
        MessageAPI service = RetrofitManager.getWebclient(context).create(MessageAPI.class);

        Call<CloudResponse<SimpleMessageResponse>> call;

        // A non-null attachmentSyncId selects the media endpoint, which takes the sync id as well
        // as the body. A null id sends the body as a plain message.
        if (attachmentSyncId != null) {
            call = service.sendMediaMessage(userToken, userId, phoneNumber, attachmentSyncId, body);
        } else {
            call = service.sendSimpleMessage(userToken, userId, phoneNumber, body);
        }
        
        Response<CloudResponse<SimpleMessageResponse>> response = call.execute();
        // This runs before any check, so failed replies also reach logcat with their error body.
        Log.d("SEND_RESPONSE","Error code:"+response.code()+" Body:"+response.body()+"Error:"+response.errorBody()+" isSucc:"+response.isSuccessful());
        if (!response.isSuccessful()) {
            throw new IOException("Send messsage request failed: " + response.code() + ", " + response.message());
        }

        if (response.body() == null) {
            throw new IOException("Send messsage request was successful, body is null!!!");
        }

        // The inner response is returned without a null check.
        return response.body().getResponse();
    }

    /**
     * Posts one message with a subject to every recipient in the collection, with the fourth
     * argument fixed at "0". The HTTP status is not checked: Retrofit leaves body() null on an
     * unsuccessful reply, so that case ends in the IOException below.
     */
    public GroupV1MessageSendResponse sendMessage(Context context, String sessionKey, Collection<String> to, String subject, String message, String externalMessageId, boolean isDynamicMessage) throws IOException {
        final MessageAPI messageAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);
        Call<CloudResponse<GroupV1MessageSendResponse>> call = messageAPI.sendMessagePostBodyWithFromName(sessionKey, to,  subject, "0", message,externalMessageId, isDynamicMessage);
        CloudResponse<GroupV1MessageSendResponse> cloudResponse = call.execute().body();
        if (cloudResponse == null) throw new IOException("Can't read response");
        return cloudResponse.getResponse();
    }

    /**
     * Returns the server's success flag. False means the server answered but reported no success,
     * while an unreadable reply throws.
     */
    public boolean deleteMessage(Context context, String sessionKey, Long messageIdObject) throws IOException {
        final MessageAPI contactAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);

        Call<SuccessResponse> call = contactAPI.deleteMessage(sessionKey, messageIdObject);
        SuccessResponse successResponse = call.execute().body();

        if (successResponse == null) throw new IOException("Can't read response");
        return successResponse.isSuccess();
    }
    public boolean deleteScheduledMessage(Context context, String sessionKey, String scheduledMessageIdObject) throws IOException {
        final MessageAPI contactAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);

        // The scheduled id comes before the session key here, the reverse of deleteMessage, to
        // match MessageAPI's parameter order.
        Call<SuccessResponse> call = contactAPI.deleteScheduledMessage( scheduledMessageIdObject,sessionKey);
        SuccessResponse successResponse = call.execute().body();

        if (successResponse == null) throw new IOException("Can't read response");
        return successResponse.isSuccess();
    }

    /**
     * Marks the given ids as read. The id set is passed to readMessage as it is, whereas
     * unreadMessage wraps it in IDs.
     */
    public boolean readMessages(Context context, String sessionKey, Set<Long> idList) throws IOException {
        final MessageAPI messageAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);

        Call<CloudResponse<Object>> call = messageAPI.readMessage(sessionKey, idList);

        CloudResponse<Object> cloudResponse = call.execute().body();
        if (cloudResponse == null) throw new IOException("Can't read response");
        return cloudResponse.isSuccess();
    }

    public boolean unreadMessage(Context context, String sessionKey, Set<Long> idList) throws IOException {
        final MessageAPI messageAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);

        // The wrapper gives the request body a single ids field holding the set.
        Call<SuccessResponse> call = messageAPI.unreadMessage(sessionKey, new IDs(idList));

        SuccessResponse cloudResponse = call.execute().body();
        if (cloudResponse == null) throw new IOException("Can't read response");
        return cloudResponse.isSuccess();
    }

    /**
     * The result can be null if the envelope carries no response value.
     */
    public Integer getUnreadCount(Context context, String sessionKey) throws IOException {
        final MessageAPI messageAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);

        Call<CloudResponse<Integer>> call = messageAPI.getUnreadCount(sessionKey);

        CloudResponse<Integer> cloudResponse = call.execute().body();
        if (cloudResponse == null) throw new IOException("Can't read response");
        return cloudResponse.getResponse();
    }

    /**
     * A transport failure from execute() is logged to logcat and Crashlytics and yields null. A
     * reply with no body still throws, so callers must handle both null and an exception.
     */
    public List<MessageAttachment> getMessageAttachments(Context context, String sessionKey, long messageId) throws Exception {
        final MessageAPI messageAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);

        Call<MessageAttachmentsCloudResponse> call = messageAPI.getMessageAttachments(sessionKey, messageId);

        MessageAttachmentsCloudResponse cloudResponse;
        try {
            cloudResponse = call.execute().body();
        } catch (IOException e) {
            Log.e("GET_MESSAGE_ATTACHMENTS", "Failed to get message attachments");
            FirebaseCrashlytics.getInstance().log(e.getMessage());
            return null;
        }
        // This throw sits outside the try, so it reaches the caller rather than turning into null.
        if (cloudResponse == null) throw new IOException("Can't read response");
        return cloudResponse.getResponse();
    }

    /**
     * In these overloads, -1 means "not given". The full overload turns it into null, so for
     * example list(ctx, g, key, 25) sends rpp 25 and no page.
     */
    public Set<Message> list(Context context, Long groupId, String sessionKey) throws IOException {
        return list(context, groupId, sessionKey, null, -1, -1);
    }

    public Set<Message> list(Context context, Long groupId, String sessionKey, int rpp) throws IOException {
        return list(context, groupId, sessionKey, null, -1, rpp);
    }

    public Set<Message> list(Context context, Long groupId, String sessionKey, int page, int rpp) throws IOException {
        return list(context, groupId, sessionKey, null, page, rpp);
    }

    public Set<Message> list(Context context, Long groupId, String sessionKey, String fingerprint) throws IOException {
        return list(context, groupId, sessionKey, fingerprint, -1, -1);
    }

    public Set<Message> list(Context context, Long groupId, String sessionKey, String fingerprint, int rpp) throws IOException {
        return list(context, groupId, sessionKey, fingerprint, -1, rpp);
    }

    public Set<Message> list(Context context, Long groupId, String sessionKey, String fingerprint, Integer page, Integer rpp) throws IOException {
        final MessageAPI messageAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);

        // Out-of-range paging values are omitted from the request
        if (page == null || page < 0) page = null;
        // Page 0 is kept because it is the first page, but rpp 0 is dropped. For example, page 0
        // with rpp 0 sends page=0 and no rpp.
        if (rpp == null || rpp < 1) rpp = null;

        Call<CloudResponse<MessageListResponse>> call = messageAPI.list(sessionKey, fingerprint, page, rpp);
        CloudResponse<MessageListResponse> cloudResponse = call.execute().body();
        if (cloudResponse == null) throw new IOException("Can't read response");
        return cloudResponse.getResponse().getMessages();
    }

    /**
     * Fetches one message by its id and returns the envelope's inner message.
     */
    public Message getMessage(Context context, Long groupId, String sessionKey, long messageId) throws IOException {
        final MessageAPI messageAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);
        Call<CloudResponse<Message>> call = messageAPI.getMessage(sessionKey, messageId);
        CloudResponse<Message> cloudResponse = call.execute().body();
        if (cloudResponse == null) throw new IOException("Can't read response");
        return cloudResponse.getResponse();
    }

    //return list of scheduled messages

    public synchronized ScheduledMessageResponse getScheduledMessages(Context context, String sessionKey,String fingerprint) throws IOException {
        // The fingerprint is written into a per-call copy of settingsJson before sending.
        JsonObject requestJson = settingsJson.deepCopy();
        // The method is synchronized on this controller, so concurrent calls through one instance
        // run one at a time, network wait included. The template always holds filterBy, so this
        // branch runs unless the template changes.
        JsonObject filterBy = requestJson.getAsJsonObject("filterBy");
        if (filterBy != null) {
            filterBy.addProperty("fingerprint",fingerprint);
            requestJson.add("filterBy",filterBy);
        }
        final MessageAPI messageAPI = RetrofitManager.getWebclient(context).create(MessageAPI.class);
        Call<ScheduledMessageResponse> call = messageAPI.getScheduledMessages(sessionKey,requestJson);
        ScheduledMessageResponse cloudResponse;
        try{
            // As in getMessageAttachments, an IOException here yields null, while a missing body
            // throws.
            cloudResponse = call.execute().body();
        }catch (IOException e){
            Log.e("GET_SCHEDULED_MESSAGES", "Failed to get message attachments");
            FirebaseCrashlytics.getInstance().log(e.getMessage());
            return null;
        }
        if (cloudResponse == null) throw new IOException("Can't read response");
        return cloudResponse;
    }

    /**
     * Sends one body to a recipient list. Dynamic bodies are first rewritten by
     * MessageUtils.updateMessageBodyWithCustomFields.
     */
    public GroupSendGeneralResponseV2.GroupSendResponseV2 groupSendV2(Context context,
                                                                      String token,
                                                                      long groupId,
                                                                      String body,
                                                                      List<String> to,
                                                                      String externalMessageId,
                                                                      String key,
                                                                      boolean isDynamic) throws IOException {
        MessageAPI service = RetrofitManager.getWebclient(context).create(MessageAPI.class);
        if (isDynamic)
            body = MessageUtils.updateMessageBodyWithCustomFields(body, true);
        // The optional key becomes a one-element keys list. If it is null, the list is left unset.
        GroupSendV2 groupSend = new GroupSendV2(body,to,externalMessageId,key, isDynamic);

        Call<GroupSendGeneralResponseV2> call;

        // A groupId of 0 selects the endpoint without a group. For example, 42 calls
        // groupSendV2WithGroupId(token, 42, groupSend), while 0 calls groupSendV2(token,
        // groupSend).
        if (groupId != 0) {
            call = service.groupSendV2WithGroupId(token, groupId, groupSend);
        } else {
            call = service.groupSendV2(token, groupSend);
        }
        Response<GroupSendGeneralResponseV2> response = call.execute();

        if (!response.isSuccessful()) {
            throw new IOException("Send messsage request failed: " + response.code() + ", " + response.message());
        }

        if (response.body() == null) {
            throw new IOException("Send group messsage request was successful, body is null!!!");
        }

        GroupSendGeneralResponseV2 resp = response.body();
        // Only the inner GroupSendResponseV2 is returned, and it is not null-checked.
        return resp.getResponse();
    }

    /**
     * Request body for groupSendV2, holding the text, recipients, external message id, optional
     * keys and the dynamic flag. It is built only through the package-private constructor.
     */
    public class GroupSendV2 {
        private String text;
        private List<String> to;
        private String externalMessageId;
        private List<String> keys;
        private boolean isDynamic = false;

        GroupSendV2(String body, List<String> to, String externalMessageId, String key, boolean isDynamicMessage){
            // A null key leaves keys null, not empty.
            if (key != null) {
                keys = new ArrayList<>();
                keys.add(key);
            }
            this.text = body;
            this.to = to;
            this.externalMessageId = externalMessageId;
            this.isDynamic = isDynamicMessage;
        }
    }

    /**
     * Request body for unreadMessage that holds the id set under the name ids.
     */
    public class IDs {
        private Set<Long> ids;

        IDs(Set<Long> ids) {
            this.ids = ids;
        }
    }
}
