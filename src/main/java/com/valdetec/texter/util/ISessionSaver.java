/*
 * Contract for saving and reading session values through an Android Context: device UUID, session
 * key, account type, operator and device ids, active line, API and portal base URLs, phone number,
 * region code, refresh token and Auth0 token. Each value has a put and a get, except isV1, which
 * has only a read.
 */
package com.valdetec.texter.util;

import android.content.Context;

import com.valdetec.texter.dto.Account;

public interface ISessionSaver {

    void putUUID(Context context, String uuid);

    String getUUID(Context context);

    boolean isV1(Context context);

    void putSessionKey(Context context, String sessionKey);

    String getSessionKey(Context context);

    void putType(Context context, Account.Type type);

    Account.Type getType(Context context);

    void putOperatorId(Context context, long operatorId);

    long getOperatorId(Context context);

    void putDeviceId(Context context, long deviceId);

    long getDeviceId(Context context);

    /**
     * Boxed Long, unlike the primitive operator and device ids, so the active line can be stored
     * or returned as null.
     */
    void putActiveLine(Context context, Long activeLine);

    Long getActiveLine(Context context);

    void putApiBaseUrl(Context context, String apiBaseUrl);

    String getApiBaseUrl(Context context);

    void putPortalBaseUrl(Context context, String portalBaseUrl);

    String getPortalBaseUrl(Context context);

    void putPhoneNumber(Context context, String phoneNumber);

    String getPhoneNumber(Context context);

    String getRegionCode(Context context);

    void putRegionCode(Context context, String regionCode);

    String getRefreshToken(Context context);

    void putRefreshToken(Context context, String refreshToken);

    String getAuth0Token(Context context);

    void putAuth0Token(Context context, String auth0Token);
}
