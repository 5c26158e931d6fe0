/*
 * Fetches settings as a raw map from keys to Gson JsonElements, authenticated through the
 * Authorization header.
 */
package com.valdetec.webclient2.queries;

import com.google.gson.JsonElement;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface SettingsAPI {
    @GET("v2/settings")
    Call<Map<String, JsonElement>> getMap(
            @Header("Authorization") String session
    );
}
