/*
 * Lists conversations through either the original or the v2 endpoint, which take the same paging
 * arguments and both parse into ConversationListResponse, and deletes a conversation identified by
 * fingerprint; the session travels as a query parameter.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.webclient2.response.ConversationListResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ConversationsAPI {
    /**
     * start and limit are boxed, so passing null omits them from the request.
     */
    @GET("conversation/list")
    Call<ConversationListResponse> listV1(
            @Query("session") String session,
            @Query("start") Integer start,
            @Query("limit") Integer limit
    );

    @GET("conversation/v2/list")
    Call<ConversationListResponse> listV2(
            @Query("session") String session,
            @Query("start") Integer start,
            @Query("limit") Integer limit
    );

    @POST("conversation/delete")
    Call<SuccessResponse> delete(
            @Query("session") String session,
            @Query("fingerprint") String fingerprint
    );
}
