/*
 * Declares the messaging endpoints: paging a conversation, listing attachments, counting unread,
 * fetching one message, sending simple, media and group messages, deleting, marking read or
 * unread, and querying or deleting scheduled messages. Authentication differs per call, as a
 * session query parameter, a session form field, or an Authorization header for the group sends.
 * The GroupSendV2 and IDs bodies from MessageController are serialized by the configured
 * converter. Each method returns a Call that does nothing until executed or enqueued.
 */
package com.valdetec.webclient2.queries;

import com.google.gson.JsonObject;
import com.valdetec.webclient2.MessageController;
import com.valdetec.webclient2.dto.GroupSendGeneralResponseV2;
import com.valdetec.webclient2.dto.Message;
import com.valdetec.webclient2.dto.ScheduledMessageResponse;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.GroupV1MessageSendResponse;
import com.valdetec.webclient2.response.MessageAttachmentsCloudResponse;
import com.valdetec.webclient2.response.MessageListResponse;
import com.valdetec.webclient2.response.SimpleMessageResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import java.util.Collection;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MessageAPI {
    /**
     * fingerprint selects the conversation; a null start or limit is left out of the query.
     */
    @GET("conversation/get")
    Call<CloudResponse<MessageListResponse>> list(
            @Query("session") String session,
            @Query("fingerprint") String fingerprint,
            @Query("start") Integer start,
            @Query("limit") Integer limit
    );

    @GET("messageAttachment/list")
    Call<MessageAttachmentsCloudResponse> getMessageAttachments(
            @Query("session") String session,
            @Query("messageId") long messageId);

    /**
     * The count comes back as a single Integer wrapped in CloudResponse.
     */
    @GET("conversation/unreadCount")
    Call<CloudResponse<Integer>> getUnreadCount(
            @Query("session") String session
    );

    @GET("message/get")
    Call<CloudResponse<Message>> getMessage(
            @Query("session") String session,
            @Query("id") long id
    );

    /**
     * Both group sends share the GroupSendV2 body; the variant below puts the group id into the
     * path instead.
     */
    @POST("group/message")
    Call<GroupSendGeneralResponseV2> groupSendV2(
            @Header("Authorization") String session,
            @Body MessageController.GroupSendV2 body
    );

    @POST("group/{groupId}/message")
    Call<GroupSendGeneralResponseV2> groupSendV2WithGroupId(
            @Header("Authorization") String session,
            @Path("groupId") long groupId,
            @Body MessageController.GroupSendV2 body
    );

    /**
     * The explicit header pins the form charset to UTF-8; sendMediaMessage posts to the same path
     * without it and adds a key field for the media. A null externalMessageId is dropped from the
     * form.
     */
    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
    @POST("messaging/send")
    Call<CloudResponse<SimpleMessageResponse>> sendSimpleMessage(
            @Field("session") String session,
            @Field("body") String body,
            @Field("to") String address,
            @Field("externalMessageId") String externalMessageId
    );

    @FormUrlEncoded
    @POST("messaging/send")
    Call<CloudResponse<SimpleMessageResponse>> sendMediaMessage(
            @Field("session") String session,
            @Field("body") String body,
            @Field("to") String address,
            @Field("key") String mediaKey,
            @Field("externalMessageId") String externalMessageId
    );

    /**
     * contacts is a collection, so Retrofit repeats the contacts field once per element; isDynamic
     * is primitive and always sent as true or false, while a null fromName or advertisement is
     * dropped.
     */
    @FormUrlEncoded
    @POST("message/send")
    Call<CloudResponse<GroupV1MessageSendResponse>> sendMessagePostBodyWithFromName(
            @Field("session") String session,
            @Field("contacts") Collection<String> contacts,
            @Field("body") String body,
            @Field("fromAddress") String fromAddress,
            @Field("fromName") String fromName,
            @Field("advertisement") String advertisement,
            @Field("isDynamic") boolean isDynamic
    );

    /**
     * messages carries a single id per call.
     */
    @FormUrlEncoded
    @POST("message/delete")
    Call<SuccessResponse> deleteMessage(
            @Field("session") String session,
            @Field("messages") long messages
    );

    /**
     * Each id in the set becomes its own messages query parameter, so the set {5, 7} gives
     * messages=5&messages=7 in the set's iteration order.
     */
    @GET("message/read")
    Call<CloudResponse<Object>> readMessage(
            @Query("session") String session,
            @Query("messages") Set<Long> messages
    );

    /**
     * Marking unread uses PUT with the ids in a serialized body instead of query parameters.
     */
    @PUT("messaging/unread")
    Call<SuccessResponse> unreadMessage(
            @Query("session") String session,
            @Body MessageController.IDs messages
    );

    /**
     * The filter is a raw JsonObject sent as the body, so its shape is not checked on the client.
     */
    @POST("messaging/schedule/query")
    Call<ScheduledMessageResponse> getScheduledMessages(
            @Query("session") String session,
            @Body JsonObject query
    );

    /**
     * Retrofit URL-encodes taskId into the path segment.
     */
    @DELETE("messaging/schedule/{taskId}")
    Call<SuccessResponse> deleteScheduledMessage(
            @Path("taskId") String taskId,
            @Query("session") String session

    );
}
