/*
 * Loads the current user for a session key with a blocking call. It returns the nested user on
 * success. When there is no body or success is false, it logs an analytics event and a Crashlytics
 * line with the status code and message. An I/O failure is only written to logcat. Every failure
 * returns null.
 */
package com.valdetec.webclient2;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.webclient2.dto.User;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.UserAPI;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.UserGetResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class UserController extends AbstractCloudController {

    public User getUserFromCloud(Context context, String sessionKey) {
        try {
            final UserAPI contactAPI = RetrofitManager.getWebclient(context).create(UserAPI.class);

            Call<CloudResponse<UserGetResponse>> call = contactAPI.getUser(sessionKey);
            Response<CloudResponse<UserGetResponse>> response = call.execute();
            CloudResponse<UserGetResponse> cloudResponse = response.body();
            if (cloudResponse != null && cloudResponse.isSuccess()) {
                // This assumes the envelope's inner response is present whenever success is set.
                return cloudResponse.getResponse().getUser();
            } else {

                // This reporting runs only when a reply arrived but was unreadable or
                // unsuccessful, never after an IOException.
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent("Error__Loading__User", null);
                FirebaseCrashlytics.getInstance().log("Failed to get user. Response code: " + response.code() + " Response Message: " + response.message());
            }
        } catch (IOException e) {
            Log.e("USER_API","Failed to get user");
        }

        return null;
    }
}
