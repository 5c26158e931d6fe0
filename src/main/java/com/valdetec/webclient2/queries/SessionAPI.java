/*
 * Session-level calls: presence by category, exchanging a session for another user id, resetting
 * the version, a carrier login, and updating a session with an update key. Several return an
 * unparsed ResponseBody that the caller must read and close.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface SessionAPI {
    @GET("presence/get")
    Call<ResponseBody> getPresence(
            @Query("session") String session,
            @Query("category") String category
    );

    /**
     * userId is a primitive long and is always sent.
     */
    @GET("switchboard/session/exchange")
    Call<CloudResponse<String>> sessionExchange(
            @Query("session") String session,
            @Query("userId") long userId
    );

    /**
     * Root-relative path, with the session passed in the Authorization header instead of the
     * query.
     */
    @GET("/session/resetVersion")
    Call<SuccessResponse> resetVersion(
            @Header("Authorization") String session
    );

    @GET("sprint/carrier/login")
    Call<ResponseBody> sprintSsoLogin(
            @Query("userId") String userId,
            @Query("password") String password
    );

    @GET("session/update")
    Call<ResponseBody> updateV2(
            @Query("session") String session,
            @Query("sessionUpdateKey") String sessionUpdateKey
    );
}
