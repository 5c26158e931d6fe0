/*
 * Fetches a session's settings map by building a SettingsAPI client from RetrofitManager and
 * running the call synchronously on the calling thread.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.SettingsAPI;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;

public class ApiSettingsController extends AbstractCloudController {
    public Map<String, JsonElement> getMap(final Context context, final String sessionKey) throws IOException {
        Map<String, JsonElement> getMapResponse = null;
        SettingsAPI settingsAPI = RetrofitManager
                .getWebclient(context)
                .create(SettingsAPI.class);
        final Call<Map<String, JsonElement>> getMapCall = settingsAPI.getMap(sessionKey);
        // A transport IOException is logged to Logcat and Crashlytics and yields null. A reply
        // without a body, which Retrofit also gives for any non-2xx status, throws instead, so
        // callers must handle both outcomes.
        try {
            getMapResponse = getMapCall.execute().body();
        } catch (IOException e) {
            Log.e("GET_MAP","Failed to get map");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getMessage());
            return null;
        }
        if(getMapResponse == null){
            throw new IOException("Can't read response");
        }
        return getMapResponse;
    }
}
