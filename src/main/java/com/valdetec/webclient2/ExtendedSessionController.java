/*
 * Session maintenance calls through blocking SessionAPI requests: fetching a version-based session
 * update, exchanging a session with a device id, and resetting the version.
 */
package com.valdetec.webclient2;

import android.content.Context;

import com.google.gson.Gson;
import com.valdetec.webclient2.dto.SessionUpdateV2;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.SessionAPI;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ExtendedSessionController extends AbstractCloudController {

     public SessionUpdateV2 updateV2(final Context context, final String sessionKey, final String incomingVersion) throws IOException {

         final Call<ResponseBody> updateV2Call = RetrofitManager.getWebclient(context).create(SessionAPI.class).updateV2(sessionKey, incomingVersion);
         Response<ResponseBody> updateV2Response = updateV2Call.execute();
         // A non-2xx reply throws, with the raw error body text as the exception message.
         if(!updateV2Response.isSuccessful()){
             String errorBody = updateV2Response.errorBody().string();
             throw new IOException(errorBody);
         }
         String body = updateV2Response.body().string();

         // A body that is exactly the JSON string "null", quotes included, means no update and
         // gives null without parsing. Any other body is parsed by Gson into a SessionUpdateV2.
         if(body.equals("\"null\"")){
             body = null;
         }
         SessionUpdateV2 sessionUpdateV2 = null;
         if(body != null){
             sessionUpdateV2 = new Gson().fromJson(body, SessionUpdateV2.class);
         }

         return sessionUpdateV2;
    }

    public CloudResponse<String> exchangeSession(final Context context, final String sessionKey, long deviceId) throws IOException {

        // Returns the body as is, which Retrofit leaves null for a non-2xx reply; no success check
        // is made here.
        final Call<CloudResponse<String>> updateV2Call = RetrofitManager.getWebclient(context).create(SessionAPI.class).sessionExchange(sessionKey, deviceId);
        Response<CloudResponse<String>> exchangeResponse = updateV2Call.execute();

        return exchangeResponse.body();
    }

    public SuccessResponse resetVersion(final Context context, final String sessionKey) throws IOException {

        // As with exchangeSession, the caller gets the raw body and must check it for null and for
        // its success flag.
        final Call<SuccessResponse> updateV2Call = RetrofitManager.getWebclient(context).create(SessionAPI.class).resetVersion(sessionKey);
        Response<SuccessResponse> exchangeResponse = updateV2Call.execute();

        return exchangeResponse.body();
    }
}
