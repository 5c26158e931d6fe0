/*
 * Retrofit declarations for contacts and groups: paged listing, search, lookup by id, blocking and
 * unblocking by mobile number, and saving. Most calls send the session as a query parameter, but
 * saveContact sends it in the Authorization header and its fields as a URL-encoded form body.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.webclient2.response.ContactListResponse;
import com.valdetec.webclient2.response.ContactSearchResponse;
import com.valdetec.webclient2.response.GetContactResponse;
import com.valdetec.webclient2.response.GroupSearchResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ContactsAPI {

    /**
     * start and limit are primitive ints, so both are always sent, even when zero.
     */
    @GET("contact/list")
    Call<ContactListResponse> getContacts(
            @Query("session") String session,
            @Query("start") int start,
            @Query("limit") int limit
    );

    /**
     * from and size are boxed; when they or filter and query are null, Retrofit leaves them out of
     * the URL.
     */
    @GET("v2/search/contact-list")
    Call<ContactSearchResponse> searchContacts(
            @Query("session") String session,
            @Query("from") Integer from,
            @Query("size") Integer size,
            @Query("filter") String filter,
            @Query("query") String query
    );

    @GET("v2/search/group-list")
    Call<GroupSearchResponse> searchGroups(
            @Query("session") String session,
            @Query("from") Integer from,
            @Query("size") Integer size,
            @Query("query") String query
    );

    /**
     * A null id is omitted from the query rather than sent as a value.
     */
    @GET("contact/get")
    Call<GetContactResponse> getContact(
            @Query("session") String session,
            @Query("id") Long id
    );

    /**
     * Block and unblock address the contact by mobile number rather than by id, and both parse
     * into SuccessResponse.
     */
    @POST("contact/block")
    Call<SuccessResponse> blockContact(
            @Query("session") String session,
            @Query("mobileNumber") String phone
    );

    @POST("contact/unblock")
    Call<SuccessResponse> unblockContact(
            @Query("session") String session,
            @Query("mobileNumber") String phone
    );

    /**
     * Each map entry becomes one form field, and Retrofit rejects null keys or values in the map;
     * the Authorization header value comes from the parameter named session.
     */
    @FormUrlEncoded
    @POST("contact/save")
    Call<GetContactResponse> saveContact(
            @Header("Authorization") String session,
            @FieldMap Map<String, String> parameters
    );
}
