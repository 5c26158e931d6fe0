/*
 * Fragment base that keeps session data such as the session key, base URLs, tokens, line, region,
 * UUID, ids, account type and phone number through the ISessionSaver methods. Each override shown
 * hands its call straight to SessionSaver.getInstance(context), so the fragment itself holds no
 * session state. It also exposes an injected ActivityHelper to subclasses, forwards analytics
 * events to the host activity, and hides the soft keyboard. Analytics calls only reach Firebase
 * while the fragment is attached to an AbstractRoboFragmentActivity.
 */
package com.valdetec.texter.activities.main.v2.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valdetec.framework.BrokerBoundRoboFragment;
import com.valdetec.texter.activities.main.v2.AbstractRoboFragmentActivity;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.util.ISessionSaver;
import com.valdetec.texter.util.SessionSaver;

import javax.inject.Inject;
import javax.inject.Named;

public class AbstractTexterFragment extends BrokerBoundRoboFragment implements ISessionSaver {

    /**
     * Filled by the injector with the binding named activityHelper; as a plain field it stays null
     * until injection has run.
     */
    @Inject
    @Named("activityHelper")
    private ActivityHelper activityHelper;

    protected ActivityHelper getActivityHelper() {
        return this.activityHelper;
    }

    /**
     * The SessionSaver is looked up again on every call rather than cached, so the Context passed
     * in decides which store is read or written.
     */
    @Override
    public String getSessionKey(Context context) {
        return SessionSaver.getInstance(context).getSessionKey();
    }

    @Override
    public void putSessionKey(Context context, String sessionKey) {
        SessionSaver.getInstance(context).put(sessionKey);
    }

    @Override
    public String getApiBaseUrl(Context context) {
        return SessionSaver.getInstance(context).getApiBaseUrl();
    }

    @Override
    public String getPortalBaseUrl(Context context) {
        return SessionSaver.getInstance(context).getPortalBaseUrl();
    }

    @Override
    public void putApiBaseUrl(Context context, String url) {
        SessionSaver.getInstance(context).putApiBaseUrl(url);
    }

    @Override
    public void putPortalBaseUrl(Context context, String url) {
        SessionSaver.getInstance(context).putPortalBaseUrl(url);
    }

    @Override
    public String getAuth0Token(Context context) {
        return SessionSaver.getInstance(context).getAuth0Token();
    }

    @Override
    public void putAuth0Token(Context context, String token) {
        SessionSaver.getInstance(context).putAuth0Token(token);
    }

    @Override
    public String getRefreshToken(Context context) {
        return SessionSaver.getInstance(context).getRefreshToken();
    }

    @Override
    public void putRefreshToken(Context context, String token) {
        SessionSaver.getInstance(context).putRefreshToken(token);
    }

    /**
     * The boxed Long lets an active line be null, while operator and device ids below are
     * primitive long and cannot be.
     */
    @Override
    public Long getActiveLine(Context context) {
        return SessionSaver.getInstance(context).getActiveLine();
    }

    @Override
    public void putActiveLine(Context context, Long activeLine) {
        SessionSaver.getInstance(context).putActiveLine(activeLine);
    }

    @Override
    public void putRegionCode(Context context, String regionCode) {
        SessionSaver.getInstance(context).putRegionCode(regionCode);
    }

    @Override
    public String getRegionCode(Context context) {
        return SessionSaver.getInstance(context).getRegionCode();
    }

    @Override
    public void putUUID(Context context, String UUID) {
        SessionSaver.getInstance(context).putUUID(UUID);
    }

    @Override
    public String getUUID(Context context) {
        return SessionSaver.getInstance(context).getUUID();
    }

    @Override
    public void putOperatorId(Context context, long operatorId) {
        SessionSaver.getInstance(context).putOperatorId(operatorId);
    }

    @Override
    public long getOperatorId(Context context) {
        return SessionSaver.getInstance(context).getOperatorId();
    }

    /**
     * Read-only here: this class has no matching put method for the V1 flag.
     */
    @Override
    public boolean isV1(Context context) {
        return SessionSaver.getInstance(context).isV1();
    }

    @Override
    public void putDeviceId(Context context, long deviceId) {
        SessionSaver.getInstance(context).putDeviceId(deviceId);
    }

    @Override
    public long getDeviceId(Context context) {
        return SessionSaver.getInstance(context).getDeviceId();
    }

    @Override
    public void putType(Context context, Account.Type type) {
        SessionSaver.getInstance(context).putType(type);
    }

    @Override
    public Account.Type getType(Context context) {
        return SessionSaver.getInstance(context).getType();
    }

    @Override
    public void putPhoneNumber(Context context, String phoneNumber) {
        SessionSaver.getInstance(context).putPhoneNumber(phoneNumber);
    }

    @Override
    public String getPhoneNumber(Context context) {
        return SessionSaver.getInstance(context).getPhoneNumber();
    }

    /**
     * Public shortcut that logs the event without parameters by passing a null Bundle.
     */
    public void firebaseAnalyticsLogEvent(String tag, String event) {
        firebaseAnalyticsLogEvent(tag, event, null);
    }

    protected void firebaseAnalyticsLogEvent(String tag, String event, Bundle params) {
        // The cast runs before the null check: a null activity casts to null without error, but a
        // host that is not an AbstractRoboFragmentActivity throws ClassCastException here instead
        // of reaching the warning.
        Activity activity = (AbstractRoboFragmentActivity) getLifecycleActivity();
        // With no activity the event is dropped and only a logcat warning under the caller's tag
        // remains.
        if (activity == null) {
            Log.w(tag, "Can't log event to Firebase Analytics due to activity is null!");
        } else {
            ((AbstractRoboFragmentActivity) activity).firebaseAnalyticsLogEvent(tag, event, params);
        }
    }

    protected void closeKeyboard() {
        // Only the view holding focus supplies the window token the input method needs, so with
        // nothing focused no keyboard is hidden.
        View view = this.getLifecycleActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService(Activity
                    .INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
