/*
 * Reads and writes hosted content and tiny URLs, each keyed by a session query parameter where one
 * is passed. The raw get overloads return an unparsed ResponseBody that the caller must read and
 * close, while getContent asks the same path for a sized copy parsed into a CloudResponse of
 * bytes. Tiny URL saving sends the content as one multipart part.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.webclient2.response.CloudResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface HostedContentAPI {
    /**
     * Both get overloads hit the same path; this one sends no session.
     */
    @GET("hostedContent/get")
    Call<ResponseBody> get(
            @Query("storageKey") String storageKey
    );

    @GET("hostedContent/get")
    Call<ResponseBody> get(
            @Query("storageKey") String storageKey,
            @Query("session") String session
    );

    @POST("hostedContent/save")
    Call<CloudResponse<byte[]>> save(
            @Query("session") String session
    );

    /**
     * size is a primitive int, so it is always sent, even when zero.
     */
    @GET("hostedContent/get")
    Call<CloudResponse<byte[]>> getContent(
            @Query("session") String session,
            @Query("storageKey") String storageKey,
            @Query("size") int size
    );

    @Multipart
    @POST("tinyUrl/save")
    Call<CloudResponse<Map<String, Object>>> saveTinyUrl(
            @Query("session") String session,
            @Query("key") String key,
            @Query("mimeType") String mimeType,
            @Part MultipartBody.Part content
    );

    @GET("tinyUrl/reserve")
    Call<CloudResponse<Map<String, Object>>> reserveTinyUrl(@Query("session") String session
    );
}
