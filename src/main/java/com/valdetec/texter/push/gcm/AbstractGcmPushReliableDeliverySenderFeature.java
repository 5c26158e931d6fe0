/*
 * Sends push registration changes to the backend as a reliable-delivery feature keyed "gcm".
 * execute takes a GcmRegistrationEvent, dispatches on its type to register or unregister, and each
 * path picks the V1 app-install endpoint or the V2 notification endpoints according to
 * RetrofitManager.isV1. Every web call runs synchronously, and a failed HTTP response or
 * unsuccessful body is thrown as an exception. A sender ID that is not a number is instead
 * reported to Crashlytics and the call returns quietly. The injected settings store holds the
 * stored IDs, which the public static unregister methods clear. Subclasses supply the session key
 * and Context.
 */
package com.valdetec.texter.push.gcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.reliabledelivery.ReliableDeliverySenderFeatureBase;
import com.valdetec.texter.firebase.AbstractFcmPushFeature;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.StringUtil;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.UserAPI;
import com.valdetec.webclient2.response.CloudResponse;
import com.valdetec.webclient2.response.SuccessResponse;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AbstractGcmPushReliableDeliverySenderFeature<T extends AndroidConfiguration> extends ReliableDeliverySenderFeatureBase<T, GcmRegistrationEvent> implements Callback {

    private static final String TAG = AbstractGcmPushReliableDeliverySenderFeature.class.getSimpleName();
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractGcmPushReliableDeliverySenderFeature.class);

    protected static final String DELIVERY_KEY = "gcm";

    /**
     * Holds the stored sender ID, registration ID and registration error; the V1 unregister path
     * reads its IDs from here.
     */
    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    public static final String GCM_APP_KEY = "google-cloud-messaging";
    private static final String OS_NAME = "Android";

    public AbstractGcmPushReliableDeliverySenderFeature() {
        super(DELIVERY_KEY);
    }

    /**
     * Null events and unrecognised types, including ERROR, are logged and dropped without
     * throwing. Exceptions from the register and unregister handlers propagate out of execute.
     */
    @Override
    protected void execute(GcmRegistrationEvent gcmRegistrationEvent) throws Exception {
        if (gcmRegistrationEvent == null) {
            LOGGER.error("Couldn't execute gcm registration: GcmRegistrationEvent was null.");
            return;
        }
        if (gcmRegistrationEvent.getEventType() == GcmRegistrationEvent.REGISTER) {
            handleRegister(getContext(), gcmRegistrationEvent.getSenderId(), gcmRegistrationEvent.getRegistrationId());
        } else if (gcmRegistrationEvent.getEventType() == GcmRegistrationEvent.UNREGISTER) {
            handleUnregister(getContext(), gcmRegistrationEvent);
        } else {
            LOGGER.error("Couldn't determine type in gcm register.");
        }
    }

    /**
     * V1 sends the IDs as strings with action "add". V2 sends the sender ID parsed to a number.
     */
    private void handleRegister(Context context, String senderId, String regId) throws Exception {
        if (RetrofitManager.isV1(context)) {
            appInstallV1(context, getSessionKey(), senderId, regId, "add", parent.configuration.context.getPackageName());
        } else {
            pushRegister(context, getSessionKey(), senderId, regId, context.getPackageName());
        }
    }

    /**
     * V1 takes the IDs from the settings store. V2 takes them from the event itself, along with
     * its line ID.
     */
    private void handleUnregister(Context context, GcmRegistrationEvent gcmRegistrationEvent) throws Exception {
        if (RetrofitManager.isV1(context)) {
            removeAppV1(context, settings, getSessionKey());
        } else {
            pushUnregister(context, gcmRegistrationEvent);
        }
    }

    /**
     * With no stored IDs there is nothing to remove on the server, so only the stale registration
     * error is cleared. Otherwise a failing remove call is only logged, and the local settings are
     * cleared either way.
     */
    public static void removeAppV1(Context context, KeyValueStore<String, String> settings, String session) throws Exception {
        final String registrationId = settings.get(AbstractFcmPushFeature.Settings.GCM_REGISTRATION_ID);
        final String senderId = settings.get(AbstractFcmPushFeature.Settings.GCM_SENDER_ID);

        // Both IDs must be empty to skip. If only one is present, the call is still sent with the
        // other as null or empty.
        if (StringUtil.isNullOrEmpty(registrationId) && StringUtil.isNullOrEmpty(senderId)) {
            settings.remove(AbstractFcmPushFeature.Settings.GCM_REGISTRATION_ERROR);
            return;
        }

        try {
            appInstallV1(context, session, senderId, registrationId, "remove", null);
        } catch (Exception e) {
            LOGGER.error("Error sending remove webcall!", e);
        }

        removeSettings(settings);
    }

    /**
     * Succeeds only on an HTTP success, a non-null body and a parsed SuccessResponse whose
     * isSuccess is true; every other outcome throws. A null packageName, as on removal, is added
     * to the JSON as a JSON null.
     */
    private static void appInstallV1(Context context, String sessionKey, String senderId, String regId, String action, String packageName) throws Exception {
        final JsonObject jsonSettings = new JsonObject();
        jsonSettings.addProperty("registrationId", regId);
        jsonSettings.addProperty("action", action);
        jsonSettings.addProperty("senderId", senderId);
        jsonSettings.addProperty("os", OS_NAME);
        jsonSettings.addProperty("packageName", packageName);

        final Call<ResponseBody> call = RetrofitManager
                .getWebclient(context)
                .create(UserAPI.class)
                .appInstall(sessionKey, jsonSettings, GCM_APP_KEY, Boolean.toString(true));

        // Synchronous network call, so on Android it has to run off the main thread.
        final Response<ResponseBody> response = call.execute();
        if (response.isSuccessful()) {
            if (response.body() == null) {
                throw new Exception("Google Push app install failed. Null response body");
            }
            // Reads the whole body into a string before Gson parses it.
            final String responseBody = response.body().string();
            SuccessResponse successResponse = new Gson().fromJson(responseBody, SuccessResponse.class);
            if (successResponse != null && successResponse.isSuccess()) {
                return;
            } else {
                throw new Exception("Google Push app install failed. success = false");
            }
        } else {
            throw new Exception("Google Push app install failed. Response not succesful");
        }
    }

    /**
     * The sender ID must parse as a long, for example "123" becomes 123. A null or non-numeric
     * value is recorded and the method returns normally, so no exception reaches execute.
     */
    private static void pushRegister(Context context, String sessionKey, String senderId, String regId, String packageName) throws Exception {

        long senderIdLong = 0;
        try {
            senderIdLong = Long.parseLong(senderId);
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.getMessage());
            return;
        }
        final Map<String, Object> pushDetails = new HashMap<>();
        // Null IDs and package names are sent as empty strings rather than left out.
        pushDetails.put("regId", regId == null ? "" : regId);
        pushDetails.put("senderId", senderIdLong);
        pushDetails.put("os", OS_NAME);
        pushDetails.put("packageName", packageName == null ? "" : packageName);


        Call<CloudResponse<Map<String, Object>>> call = RetrofitManager
                .getWebclient(context)
                .create(UserAPI.class)
                .registerV2Notifications(sessionKey, pushDetails);


        final Response<CloudResponse<Map<String, Object>>> response = call.execute();
        if (response.isSuccessful()) {
            if (response.body() == null) {
                throw new Exception("Google Push app install failed. Null response body");
            }
            // Success here means only that the response payload is non-null; no success flag is
            // checked.
            final Map<String, Object> responseObject = response.body().getResponse();
            if (responseObject != null) {
                return;
            } else {
                throw new Exception("Google Push app install failed. success = false");
            }
        } else {
            throw new Exception("Google Push app install failed. Response not succesful");
        }
    }

    /**
     * Reads the IDs from settings and clears them after the server call. If the call throws,
     * removeSettings is skipped and the stored IDs stay in place. The non-numeric sender ID path
     * returns normally, so that case does clear them.
     */
    public static void pushUnregister(Context context, KeyValueStore<String, String> settings, long lineId) throws Exception {
        final String registrationId = settings.get(AbstractFcmPushFeature.Settings.GCM_REGISTRATION_ID);
        final String senderId = settings.get(AbstractFcmPushFeature.Settings.GCM_SENDER_ID);

        pushUnregister(context, registrationId, senderId, lineId);

        removeSettings(settings);
    }

    private static void pushUnregister(Context context, GcmRegistrationEvent gcmRegistrationEvent) throws Exception {
        pushUnregister(context, gcmRegistrationEvent.getRegistrationId(), gcmRegistrationEvent.getSenderId(), gcmRegistrationEvent.getLineId());
    }

    /**
     * The line ID is sent with the IDs. No session key is passed to unregisterV2Notifications, and
     * success requires the body's isSuccess flag.
     */
    private static void pushUnregister(Context context, String registrationId, String senderId, long lineId) throws Exception {

        long senderIdLong = 0;
        try {
            senderIdLong = Long.parseLong(senderId);
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.getMessage());
            return;
        }

        final Map<String, Object> pushDetails = new HashMap<>();
        pushDetails.put("regId", registrationId == null ? "" : registrationId);
        pushDetails.put("senderId", senderIdLong);
        pushDetails.put("lineId", lineId);


        Call<CloudResponse<Object>> call = RetrofitManager
                .getWebclient(context)
                .create(UserAPI.class)
                .unregisterV2Notifications(pushDetails);


        final Response<CloudResponse<Object>> response = call.execute();
        if (response.isSuccessful()) {
            if (response.body() == null) {
                throw new Exception("Google Push app install failed. success = false");
            }
            if (response.body().isSuccess()) {
                return;
            } else {
                throw new Exception("Google Push app install failed. success = false");
            }
        } else {
            throw new Exception("Google Push app install failed. Response not succesful");
        }
    }

    /**
     * Clears all three GCM keys, so the registration error goes along with the IDs.
     */
    private static void removeSettings(KeyValueStore<String, String> settings) {
        settings.remove(AbstractFcmPushFeature.Settings.GCM_SENDER_ID);
        settings.remove(AbstractFcmPushFeature.Settings.GCM_REGISTRATION_ID);
        settings.remove(AbstractFcmPushFeature.Settings.GCM_REGISTRATION_ERROR);
    }

    /**
     * Sent with V2 registration and with V1 add and remove calls.
     */
    protected abstract String getSessionKey();

    protected abstract Context getContext();
}
