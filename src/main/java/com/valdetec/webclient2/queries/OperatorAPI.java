/*
 * Fetches the current operator, the operator list, the operator's lines and default line, and
 * reports typing started and stopped for a conversation, each keyed by a session query parameter.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.texter.dto.Line;
import com.valdetec.webclient2.dto.Operator;
import com.valdetec.webclient2.response.CloudResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OperatorAPI {
    @GET("operator/get")
    Call<CloudResponse<Operator>> getOperator(
            @Query("session") String session
    );

    @GET("operator/list")
    Call<CloudResponse<List<Operator>>> getOperatorList(
            @Query("session") String session
    );

    /**
     * The leading slash resolves this path against the host root, dropping any path in the base
     * URL, unlike the relative operator paths above; a null lineId omits the Line-Id header.
     */
    @GET("/operator/getLines")
    Call<CloudResponse<List<Line>>> getLines(
            @Query("session") String session,
            @Header("Line-Id") Long lineId
    );

    /**
     * Also root-relative; the default line comes back as a Long.
     */
    @POST("/operator/getDefaultLine")
    Call<CloudResponse<Long>> getDefaultLine(
            @Query("session") String session
    );

    /**
     * Both typing calls use a raw CloudResponse, so the result has no declared payload type;
     * conversationId is primitive and always sent.
     */
    @POST ("operator/typing/started")
    Call<CloudResponse> startTyping(
            @Query("session") String session,
            @Query("conversationId") long conversationId
    );

    @POST ("operator/typing/stopped")
    Call<CloudResponse> stopTyping(
            @Query("session") String session,
            @Query("conversationId") long conversationId
    );
}
