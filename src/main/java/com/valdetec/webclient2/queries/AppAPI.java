/*
 * Declares Retrofit calls for a custom compliance message, authenticated through the Authorization
 * header, and for the capability list, keyed by a session query parameter.
 */
package com.valdetec.webclient2.queries;

import com.valdetec.webclient2.dto.capabilities.Capabilities;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.ComplianceMessageResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface AppAPI {
    /**
     * A null messageKey or client is left out of the query string rather than sent empty.
     */
    @GET("v2/customMessage")
    Call<ComplianceMessageResponse> getComplianceMessage(
            @Header("Authorization") String auth,
            @Query("messageKey") String messageKey,
            @Query("client") String client
    );

    @GET("capability/list")
    Call<CloudResponse<Capabilities>> listCapabilities(
            @Query("session") String session
    );
}
