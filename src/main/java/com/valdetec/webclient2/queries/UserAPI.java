/*
 * Covers account entry points: checking whether an email is an SSO account, fetching the user,
 * logging in with mobile number and password, installing an app with settings, and registering or
 * unregistering push notifications. Calls use a session query parameter or form field, and the
 * login calls take none.
 */
package com.valdetec.webclient2.queries;

import com.google.gson.JsonObject;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.LoginResponse;
import com.valdetec.webclient2.response.SSOCheckResponse;
import com.valdetec.webclient2.response.UserGetResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UserAPI {
    /**
     * The leading slash makes this resolve against the host root, outside any path in the base
     * URL.
     */
    @GET("/api/v2/auth/connection")
    Call<SSOCheckResponse> isSSOAccount(
        @Query("email") String email
    );

    @GET("user/get")
    Call<CloudResponse<UserGetResponse>> getUser(
            @Query("session") String session
    );

    @FormUrlEncoded
    @POST("user/login")
    Call<LoginResponse> loginUsernamePassword(
            @Field("mobileNumber") String mobileNumber,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST
    Call<ResponseBody> loginUsernamePassword(
            @Url String url,
            @Field("mobileNumber") String mobileNumber,
            @Field("password") String password
    );

    /**
     * Retrofit turns the settings JsonObject into a form value through its string converter, by
     * default toString, which for Gson gives the JSON text.
     */
    @FormUrlEncoded
    @POST("app/install")
    Call<ResponseBody> appInstall(
            @Field("session") String session,
            @Field("settings") JsonObject settings,
            @Field("appKey") String appKey,
            @Field("alterOnExists") String alterOnExists
    );

    /**
     * Registration sends the session as a query parameter and the payload as a serialized body;
     * unregistering sends only the body.
     */
    @POST("push/register")
    Call<CloudResponse<Map<String, Object>>> registerV2Notifications(
            @Query("session") String session,
            @Body Map<String, Object> body
    );

    @POST("push/unregister")
    Call<CloudResponse<Object>> unregisterV2Notifications(
            @Body Map<String, Object> body
    );
}
