package com.valdetec.texter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdetec.texter.dto.Account;
import com.valdetec.webclient2.main.RetrofitManager;

import org.apache.commons.lang.StringUtils;

/**
 * Session store of the signed-in account, kept in SharedPreferences so it survives a process
 * restart. cleanAll wipes it on logout and before every login.
 */
public class SessionSaver {

    private static final String PREFS_NAME = "SESSION_PREFS";

    private static final String SESSION_KEY = "session_key";
    private static final String API_BASE_URL = "api_base_url";
    private static final String PORTAL_BASE_URL = "portal_base_url";
    private static final String AUTH0_TOKEN = "auth0_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String ACTIVE_LINE = "active_line";
    private static final String REGION_CODE = "region_code";
    private static final String UUID = "uuid";
    private static final String OPERATOR_ID = "operator_id";
    private static final String DEVICE_ID = "device_id";
    private static final String TYPE = "type";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String USER_ID = "user_id";
    private static final String ACCOUNT_ID = "account_id";
    private static final String ORG_CUSTOMER_ID = "org_customer_id";
    private static final String DISPLAY_NAME = "display_name";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String EMAIL = "email";
    private static final String SSO_EMAIL = "sso_email";
    private static final String TITLE = "title";
    private static final String MULTIUSER = "multiuser";
    private static final String TOLL_FREE = "toll_free";

    private static SessionSaver instance = null;

    private final Context context;
    private final SharedPreferences sharedPreferences;

    private SessionSaver(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context; activities and services share it.
     */
    public synchronized static SessionSaver getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new SessionSaver(appContext);
        }
        return instance;
    }

    private void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    private void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the session key.
     */
    public void put(String sessionKey) {
        putString(SESSION_KEY, sessionKey);
    }

    public String getSessionKey() {
        return sharedPreferences.getString(SESSION_KEY, null);
    }

    public void putApiBaseUrl(String apiBaseUrl) {
        putString(API_BASE_URL, apiBaseUrl);
    }

    public String getApiBaseUrl() {
        return sharedPreferences.getString(API_BASE_URL, null);
    }

    public void putPortalBaseUrl(String portalBaseUrl) {
        putString(PORTAL_BASE_URL, portalBaseUrl);
    }

    public String getPortalBaseUrl() {
        return sharedPreferences.getString(PORTAL_BASE_URL, null);
    }

    /**
     * Holds "<type> <token>", as the login code writes it.
     */
    public void putAuth0Token(String auth0Token) {
        putString(AUTH0_TOKEN, auth0Token);
    }

    public String getAuth0Token() {
        return sharedPreferences.getString(AUTH0_TOKEN, null);
    }

    public void putRefreshToken(String refreshToken) {
        putString(REFRESH_TOKEN, refreshToken);
    }

    public String getRefreshToken() {
        return sharedPreferences.getString(REFRESH_TOKEN, null);
    }

    /**
     * A null line removes the stored one.
     */
    public void putActiveLine(Long activeLine) {
        if (activeLine == null) {
            sharedPreferences.edit().remove(ACTIVE_LINE).apply();
        } else {
            putLong(ACTIVE_LINE, activeLine);
        }
    }

    /**
     * 0 while no line is chosen.
     */
    public Long getActiveLine() {
        return sharedPreferences.getLong(ACTIVE_LINE, 0L);
    }

    public void putRegionCode(String regionCode) {
        putString(REGION_CODE, regionCode);
    }

    public String getRegionCode() {
        return sharedPreferences.getString(REGION_CODE, null);
    }

    public void putUUID(String uuid) {
        putString(UUID, uuid);
    }

    public String getUUID() {
        return sharedPreferences.getString(UUID, null);
    }

    public void putOperatorId(long operatorId) {
        putLong(OPERATOR_ID, operatorId);
    }

    public long getOperatorId() {
        return sharedPreferences.getLong(OPERATOR_ID, 0L);
    }

    public void putDeviceId(long deviceId) {
        putLong(DEVICE_ID, deviceId);
    }

    public long getDeviceId() {
        return sharedPreferences.getLong(DEVICE_ID, 0L);
    }

    /**
     * A null type removes the stored one.
     */
    public void putType(Account.Type type) {
        if (type == null) {
            sharedPreferences.edit().remove(TYPE).apply();
        } else {
            sharedPreferences.edit().putInt(TYPE, type.getValue()).apply();
        }
    }

    /**
     * Null while no type is stored.
     */
    public Account.Type getType() {
        if (!sharedPreferences.contains(TYPE)) {
            return null;
        }
        return Account.Type.fromValue(sharedPreferences.getInt(TYPE, 0));
    }

    public void putPhoneNumber(String phoneNumber) {
        putString(PHONE_NUMBER, phoneNumber);
    }

    public String getPhoneNumber() {
        return sharedPreferences.getString(PHONE_NUMBER, null);
    }

    public void putUserId(long userId) {
        putLong(USER_ID, userId);
    }

    public long getUserId() {
        return sharedPreferences.getLong(USER_ID, 0L);
    }

    public void putAccountId(String accountId) {
        putString(ACCOUNT_ID, accountId);
    }

    public String getAccountId() {
        return sharedPreferences.getString(ACCOUNT_ID, null);
    }

    public void putOrgCustomerId(long orgCustomerId) {
        putLong(ORG_CUSTOMER_ID, orgCustomerId);
    }

    public long getOrgCustomerId() {
        return sharedPreferences.getLong(ORG_CUSTOMER_ID, 0L);
    }

    public void putDisplayName(String displayName) {
        putString(DISPLAY_NAME, displayName);
    }

    public String getDisplayName() {
        return sharedPreferences.getString(DISPLAY_NAME, null);
    }

    /**
     * The signed-in operator's (or user's) first name, read back with getFirstName.
     */
    public void putAccountFirstName(String firstName) {
        putString(FIRST_NAME, firstName);
    }

    public String getFirstName() {
        return sharedPreferences.getString(FIRST_NAME, null);
    }

    public void putAccountLastName(String lastName) {
        putString(LAST_NAME, lastName);
    }

    public String getLastName() {
        return sharedPreferences.getString(LAST_NAME, null);
    }

    /**
     * The signed-in operator's (or user's) email from account setup.
     */
    public void putEmail(String email) {
        putString(EMAIL, email);
    }

    public String getEmail() {
        return sharedPreferences.getString(EMAIL, null);
    }

    /**
     * The email typed on the login screen for a single sign-on account.
     */
    public void putSSOEmail(String email) {
        putString(SSO_EMAIL, email);
    }

    /**
     * The single sign-on email when one is stored, otherwise the account email, so accounts that
     * sign in with a password also report theirs.
     */
    public String getSSOEmail() {
        String ssoEmail = sharedPreferences.getString(SSO_EMAIL, null);
        return StringUtils.isNotEmpty(ssoEmail) ? ssoEmail : getEmail();
    }

    public void putTitle(String title) {
        putString(TITLE, title);
    }

    public String getTitle() {
        return sharedPreferences.getString(TITLE, null);
    }

    public void putMultiuser(boolean multiuser) {
        putBoolean(MULTIUSER, multiuser);
    }

    public boolean isMultiuser() {
        return sharedPreferences.getBoolean(MULTIUSER, false);
    }

    public void putTollFree(boolean tollFree) {
        putBoolean(TOLL_FREE, tollFree);
    }

    public boolean isTollFree() {
        return sharedPreferences.getBoolean(TOLL_FREE, false);
    }

    /**
     * Follows the API base URL as RetrofitManager records it.
     */
    public boolean isV1() {
        return RetrofitManager.isV1(context);
    }

    /**
     * True when a signed-in account is stored: a session key or an auth0 token, and the API base
     * URL to use it with.
     */
    public boolean isActiveAccountExists() {
        return (StringUtils.isNotEmpty(getSessionKey()) || StringUtils.isNotEmpty(getAuth0Token()))
                && StringUtils.isNotEmpty(getApiBaseUrl());
    }

    /**
     * True once account setup has stored the user, its device and the account type, which a
     * session update needs.
     */
    public boolean isUserDataValid() {
        return getUserId() != 0 && getDeviceId() != 0 && getType() != null;
    }

    public void cleanAll() {
        sharedPreferences.edit().clear().apply();
    }
}
