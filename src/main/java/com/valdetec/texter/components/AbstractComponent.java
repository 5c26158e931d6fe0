/*
 * Gives texter components a common base that reads and writes the session values named by
 * ISessionSaver (keys, tokens, base URLs, ids and account details) by forwarding each call to the
 * SessionSaver instance obtained for the given Context. Subclasses pass getContext(), which reads
 * the context held by the parent application's configuration. They can also report usage through
 * firebaseAnalyticsLogEvent, which falls back to logging when that context is missing.
 */
package com.valdetec.texter.components;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.texter.util.ISessionSaver;
import com.valdetec.texter.util.SessionSaver;

/**
 * Concrete components extend this to inherit every ISessionSaver method. The methods take the
 * Context as an argument rather than using the component's own, so the handlers in the subclasses
 * pass getContext() explicitly on each call.
 */
public abstract class AbstractComponent extends Component<Application<AndroidTexterConfiguration>> implements
        ISessionSaver {

    /**
     * Each accessor fetches the SessionSaver instance afresh from the Context argument and the
     * component keeps no reference to it, so a value is whatever SessionSaver holds for that
     * context at call time.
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
    public void putApiBaseUrl(Context context, String apiAddress) {
        SessionSaver.getInstance(context).putApiBaseUrl(apiAddress);
    }

    @Override
    public void putPortalBaseUrl(Context context, String portalAddress) {
        SessionSaver.getInstance(context).putPortalBaseUrl(portalAddress);
    }

    @Override
    public String getAuth0Token(Context context) {
        return SessionSaver.getInstance(context).getAuth0Token();
    }

    @Override
    public void putAuth0Token(Context context, String apiToken) {
        SessionSaver.getInstance(context).putAuth0Token(apiToken);
    }

    @Override
    public String getRefreshToken(Context context) {
        return SessionSaver.getInstance(context).getRefreshToken();
    }

    @Override
    public void putRefreshToken(Context context, String refreshToken) {
        SessionSaver.getInstance(context).putRefreshToken(refreshToken);
    }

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
    public void putUUID(Context context, String uuid) {
        SessionSaver.getInstance(context).putUUID(uuid);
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

    @Override
    public boolean isV1(Context context){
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
     * Reads the context from the parent's configuration on every call rather than caching it, so
     * it may return null; firebaseAnalyticsLogEvent guards against that case.
     */
    protected Context getContext() {
        return parent.configuration.context;
    }

    /**
     * With no context the event is dropped, and the problem is written to logcat under the
     * caller's tag and to the Crashlytics log instead. Otherwise the event is logged under the
     * given name with no parameter bundle.
     */
    public void firebaseAnalyticsLogEvent(String tag, String eventName) {
        if (this.parent.configuration.context == null) {
            Log.e(tag, "Component's application context is null!");
            FirebaseCrashlytics.getInstance().log("Component's application context is null!");
        } else {
            FirebaseAnalytics.getInstance(this.parent.configuration.context).logEvent(eventName, null);
        }
    }
}
