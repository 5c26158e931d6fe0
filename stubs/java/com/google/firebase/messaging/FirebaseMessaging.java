/*
 * Stand-in for FirebaseMessaging of Firebase Cloud Messaging (com.google.firebase:firebase-messaging).
 * No served version can hand out a token here (22.0.0, which fits this app's firebase-common, was
 * tried): a real token needs Google Play services and Google's registration servers, which a
 * Robolectric host does not have. This stand-in keeps the one call the app makes, getToken(), and
 * hands out a generated id as the token; it is kept in the app's preferences, so it stays the same
 * across restarts, as a real token does.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS_NAME = "com.google.firebase.messaging";
    private static final String TOKEN = "token";

    private static FirebaseMessaging instance;

    private final SharedPreferences preferences;

    private FirebaseMessaging(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Bound to the default FirebaseApp, like the real one.
     */
    public static synchronized FirebaseMessaging getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.preferences != context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) {
            instance = new FirebaseMessaging(context);
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }
}
