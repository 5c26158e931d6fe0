/*
 * Authenticates against the server, stores the resulting session key, API base URL and bearer
 * token for later requests, and forwards operator typing events to the server. onInit registers
 * this component in the parent configuration and subscribes to two typing topics. Both public
 * login methods lead into one blocking login that takes one of three paths: a username/password
 * HTTP request, or reuse of a saved API base URL with either a session key or an access token.
 * processAuth0Token instead decodes a dot-separated token to find the base URL. Each successful
 * path ends in registerLoginData, which saves the values and then calls
 * RetrofitManager.removeWebClient.
 */
package com.valdetec.texter.components.network;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.activities.main.v2.controllers.UserLocalController;
import com.valdetec.texter.components.AbstractComponent;
import com.valdetec.texter.util.JsonUtil;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.StringUtil;
import com.valdetec.webclient2.ApiSettingsController;
import com.valdetec.webclient2.AppController;
import com.valdetec.webclient2.ConversationController;
import com.valdetec.webclient2.ExtendedContactController;
import com.valdetec.webclient2.ExtendedSessionController;
import com.valdetec.webclient2.FaceEcoController;
import com.valdetec.webclient2.HostedContentController;
import com.valdetec.webclient2.MessageController;
import com.valdetec.webclient2.OperatorController;
import com.valdetec.webclient2.UserController;
import com.valdetec.webclient2.dto.FaceEco;
import com.valdetec.webclient2.exception.LoginFailedException;
import com.valdetec.webclient2.exception.NotAuthenticatedException;
import com.valdetec.webclient2.exception.PasswordExpiredException;
import com.valdetec.webclient2.main.ApiConstants;
import com.valdetec.webclient2.main.RetrofitManager;
import com.valdetec.webclient2.queries.UserAPI;
import com.valdetec.webclient2.response.LoginResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class NetworkComponent extends AbstractComponent {

    @Inject
    @Named("userLocalController")
    @Singleton
    private UserLocalController userLocalController;

    @Inject
    @Named("appController")
    @Singleton
    private AppController appController;

    @Inject
    @Named("extendedContactController")
    @Singleton
    private ExtendedContactController contactController;

    @Inject
    @Named("sessionController")
    @Singleton
    private ExtendedSessionController sessionController;

    @Inject
    @Named("userController")
    @Singleton
    private UserController userController;

    @Inject
    @Named("messageController")
    @Singleton
    private MessageController messageController;

    @Inject
    @Named("operatorController")
    @Singleton
    private OperatorController operatorController;

    @Inject
    @Named("conversationController")
    @Singleton
    private ConversationController conversationController;

    @Inject
    @Named("apiSettingsController")
    @Singleton
    private ApiSettingsController apiSettingsController;

    @Inject
    @Named("hostedContentController")
    @Singleton
    private HostedContentController hostedContentController;

    @Inject
    @Named("faceEcoController")
    @Singleton
    private FaceEcoController faceEcoController;

    private final String TAG = NetworkComponent.class.getName();

    @Override
    protected void onInit() {
        // Exposes this instance through the parent's configuration as its network component.
        parent.configuration.network = this;

        // The event data carries a long that is sent along with the session key; the key is read
        // again on every event, so a later login takes effect without resubscribing.
        subscribe("/account/operator/typing/started", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                operatorController.startTyping(getContext(), getSessionKey(getContext()), EventDataUtil.getLong(eventData));
            }
        });

        subscribe("/account/operator/typing/stopped", new Callback() {
            @Override
            public void notify(String eventName, EventData eventData) throws Exception {
                operatorController.stopTyping(getContext(), getSessionKey(getContext()), EventDataUtil.getLong(eventData));
            }
        });
    }

    /**
     * Connects to the server via username/password.
     *
     * @param username The username.
     * @param password The password.
     * @throws Exception
     */
    public void loginViaUserNamePassword(String username, String password) throws Exception {
        // Null session values send login down the username/password branch; if either credential
        // is empty or missing, no branch matches and login returns without storing anything.
        login(username, password, null, null);
    }

    /**
     * Connects to the server via sessionKey/accessToken.
     *
     * @param sessionKey  The sessionKey.
     * @param accessToken The accessToken.
     * @throws Exception
     */
    public void loginViaSessionKeyOrToken(String sessionKey, String accessToken) throws Exception {
        // Null credentials skip the HTTP call. The session key is tried before the access token,
        // and either one is used only when an API base URL was saved earlier; otherwise login
        // returns silently.
        login(null, null, sessionKey, accessToken);
    }

    /**
     * Returns null when the controller finds no ecosystem; exceptions from the controller
     * propagate to the caller.
     */
    public String loadFaceEcosystemName(String ecosystemId) throws Exception {
        FaceEco faceEco = faceEcoController.getFaceEcoName(getContext(), ecosystemId);

        return faceEco != null ? faceEco.getFullName() : null;
    }

    /**
     * Authenticates/reconnects the user.  Note that this is a blocking call.
     */
    private void login(String username, String password, String sessionKey, String authToken) throws Exception {
        // This needs to be done on the BG thread
        try {
            // Assigned only in the username/password branch, from the server reply; the other
            // branches use the saved API base URL instead.
            String host;
            if (StringUtil.exists(username) && StringUtil.exists(password)) {
                Context context = getContext();
                Call<ResponseBody> call = RetrofitManager.getLoginWebClient(context).create(UserAPI.class)
                        .loginUsernamePassword(ApiConstants.getLoginPath(context), username, password);
                // execute() runs the request synchronously on the calling thread, so this method
                // must not run on the main thread.
                Response<ResponseBody> response = call.execute();
                if (response.isSuccessful()) {

                    // The body is read as text first so it can be checked for an HTML password
                    // page before it is parsed as JSON.
                    String responseStr = response.body().string();
                    if (responseStr.contains("<title>Set Password</title>")) {
                        // The reset token is taken as the 36 characters that follow the token
                        // input's value attribute.
                        int startTokenIndex = responseStr.indexOf("token\" value=\"");
                        String token = responseStr.substring(startTokenIndex + "token\" value=\"".length(),
                                startTokenIndex + "token\" value=\"".length() + 36);
                        String message = "Login failed due to expired password. Please reset your password below.";
                        // The setup URL on the login host carries the token, the URL-encoded
                        // username and a message with spaces turned into %20; it reaches the
                        // caller inside the exception.
                        String setupUrl = ApiConstants.getHost(context) + "/setup?token=" + token + "&username=" + Uri.encode(username)
                                + "&message=" + message.replace(" ", "%20");
                        throw new PasswordExpiredException(setupUrl);
                    }

                    // Any reply that is not the password page must parse as a LoginResponse with a
                    // success flag, a non-empty API base URL and a session key, or authentication
                    // fails.
                    LoginResponse resourceResponse = new Gson().fromJson(responseStr, LoginResponse.class);
                    if (!resourceResponse.isSuccess()) {
                        throw new LoginFailedException("Error authenticating client");
                    }
                    // A null base URL becomes an empty string, so the next check rejects both
                    // cases with one test.
                    host = resourceResponse.getApiBaseUrl() != null ? resourceResponse.getApiBaseUrl() : "";
                    if (host == null || host.isEmpty()) {
                        throw new NotAuthenticatedException("Login failed. Host is empty!!!");
                    }
                    String sesKey = resourceResponse.getResponse();
                    if (sesKey == null || sesKey.isEmpty()) {
                        throw new NotAuthenticatedException("Login failed. No session key!!!");
                    }
                    // Stores the session key together with the host chosen by the server, and no
                    // bearer token.
                    registerLoginData(null, sesKey, host); //username/password
                } else {
                    // A non-2xx HTTP status reaches the generic catch below and is rethrown as
                    // NotAuthenticatedException.
                    throw new Exception("Cannot create connection, login rejected");
                }
            } else if (StringUtils.isNotBlank(sessionKey) && StringUtils.isNotBlank(SessionSaver.getInstance(getContext()).getApiBaseUrl())) {
                Log.d(TAG, "account has existing apiBaseUrl. It is " + SessionSaver.getInstance(getContext()).getApiBaseUrl());
                registerLoginData(null, sessionKey, SessionSaver.getInstance(getContext()).getApiBaseUrl());
            } else if (StringUtils.isNotBlank(authToken) && StringUtils.isNotBlank(SessionSaver.getInstance(getContext()).getApiBaseUrl())) {
                Log.d(TAG, "account has existing apiBaseUrl. It is " + SessionSaver.getInstance(getContext()).getApiBaseUrl());
                registerLoginData(authToken, null, SessionSaver.getInstance(getContext()).getApiBaseUrl());
            }
        } catch (PasswordExpiredException ex) {
            FirebaseCrashlytics.getInstance().log("Couldn't create client: ");
            FirebaseCrashlytics.getInstance().recordException(ex);
            throw ex;
        } catch (LoginFailedException ex) {
            FirebaseCrashlytics.getInstance().log("Couldn't create client: ");
            throw new NotAuthenticatedException(ex.getMessage());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("Couldn't create client: ");
            FirebaseCrashlytics.getInstance().recordException(ex);
            throw new NotAuthenticatedException(ex.getMessage());
        }
    }

    /**
     * Parses the host with java.net.URI so that a malformed value throws URISyntaxException before
     * anything is stored; the stored string is the URI's toString. All three values are written on
     * every call, so any value a login path does not supply is stored as null.
     */
    private void registerLoginData(String authToken, String sessionKey, String host) throws URISyntaxException {
        URI uri = new URI(host);

        String finalUrl = uri.toString();
        putSessionKey(getContext(), sessionKey);
        putApiBaseUrl(getContext(), finalUrl);
        putAuth0Token(getContext(), authToken);

        // Runs only after the new values are saved.
        RetrofitManager.removeWebClient();
    }

    /**
     * Stores the token in header form ("type token") along with the refresh token. Then every
     * dot-separated segment is decoded from base64url, and each one that is valid JSON is merged
     * into one map; where two segments share a key, the later segment's value wins.
     */
    public void processAuth0Token(String token, String tokenType, String refreshToken) throws Exception {
        String authToken = tokenType + " " + token;
        putAuth0Token(getContext(), tokenType + " " + token);
        putRefreshToken(getContext(), refreshToken);
        String baseUrl;
        // The dot is escaped because split takes a regular expression.
        String[] split_string = token.split("\\.");

        Map<String, Object> jsonMap = new HashMap<>();
        for (int i = 0; i < split_string.length; i++) {
            // A segment that decodes to non-JSON is skipped; a decoding error aborts the whole
            // call as NotAuthenticatedException.
            String part = getBase64StringFromAuth0String(split_string[i]);
            try {
                byte[] data = Base64.decode(part, Base64.DEFAULT);
                String decodedPart = new String(data, StandardCharsets.UTF_8);
                Log.d("DECODE", "Decoded part index=" + i);
                if (JsonUtil.isJSONValid(decodedPart)) {
                    jsonMap.putAll(JsonUtil.jsonToMap(new JSONObject(decodedPart)));
                }
            } catch (Exception e) {
                Log.e("DECODE", "Error decoding Auth0 token");
                throw new NotAuthenticatedException(e.getMessage());
            }
        }

        // The base URL comes from a namespaced claim. Without it the call fails, although the
        // token and refresh token are already stored.
        if (jsonMap.containsKey("https://valdetec.com/mobileApiBase")) {
            baseUrl = (String) jsonMap.get("https://valdetec.com/mobileApiBase");
            try {
                // Stores the bearer token again with the base URL and a null session key.
                registerLoginData(authToken, null, baseUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                throw new NotAuthenticatedException(e.getMessage());
            }
        } else {
            throw new NotAuthenticatedException("No base url found!");
        }
    }

    /**
     * Turns a base64url segment into standard base64: '-' and '_' become '+' and '/', and '=' pads
     * the length to a multiple of 4. For example, "abc_de" (length 6, remainder 2) becomes
     * "abc/de==".
     */
    private String getBase64StringFromAuth0String(String s) {
        // Null and empty input are returned unchanged.
        if (s == null) return null;
        if (s.isEmpty()) return s;
        String basePart = s.replace("-", "+").replace("_", "/");
        switch (basePart.length() % 4) {
            case 0:
                return basePart;
            case 1:
                basePart = basePart + "===";
                break;
            case 2:
                basePart = basePart + "==";
                break;
            case 3:
                basePart = basePart + "=";
                break;
        }
        return basePart;
    }

}
