/*
 * Called by OkHttp when a response comes back 401, it returns the request to resend with a fresh
 * Authorization header, or null to give up. If another call has already replaced the saved token,
 * it just resends with that token. Otherwise it renews through Auth0 with the saved refresh token,
 * saves the new token for the interceptor and the SDK, and resends. A 401 from Auth0 instead sets
 * the interceptor's static unauthorized flag.
 */
package com.valdetec.webclient2.main;

import android.content.Context;
import android.util.Log;

import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.NetworkErrorException;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.result.Credentials;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.util.SessionSaver;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import valdetec.mobile.SDKManager;

public class TokenAuthenticator implements Authenticator {

    private static final String TAG = TokenAuthenticator.class.getSimpleName();
    private Context context;

    public TokenAuthenticator(Context context) {
        this.context = context;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        Log.d(TAG, "authenticate()");
        SessionSaver saver = SessionSaver.getInstance(context);
        String currentToken = saver.getAuth0Token();
        // Session-key users have no Auth0 token to renew, so the 401 goes back to the interceptor.
        if (currentToken == null) return null;
        // A saved token that differs from the one this request carried means a concurrent call
        // already renewed it, so no renewal is made.
        if (!currentToken.equals(response.request().header("Authorization"))) {
            return updateAuth0Token(response, currentToken);
        }
        String clientId = context.getString(R.string.com_auth0_client_id);
        String domain = context.getString(R.string.com_auth0_domain);
        String scope = context.getString(R.string.auth0_scope);
        String refreshToken = saver.getRefreshToken();
        boolean getToken = false;
        Credentials credentials = null;
        short retryCount = 0;
        Auth0 auth0 = new Auth0(clientId, domain);
        auth0.setOIDCConformant(true);
        AuthenticationAPIClient auth0Client = new AuthenticationAPIClient(auth0);
        // Up to ten attempts with no pause between them; only a 401 from Auth0 stops the loop
        // early.
        while (retryCount < 10 && !getToken) {
            try {
                credentials = auth0Client.renewAuth(refreshToken)
                        .addParameter("scope", scope)
                        .execute();
                getToken = true;
            } catch (AuthenticationException e) {
                Log.e(TAG, "error: ", e);
                if (e.getStatusCode() == 401)//unathorized
                {
                    // The refresh token was rejected, so the interceptor will drop later requests
                    // and send a logout.
                    RetryAndAuthenticationInterceptor.setUnathorized(true);
                    return null;
                }
            } catch (NetworkErrorException e) {
                Log.w(TAG, "error: ", e);
            } catch (Auth0Exception e) {
                Log.d(TAG, "error: ", e);
            }
            retryCount++;
        }

        if (credentials != null && credentials.getAccessToken() != null) {
            Log.d(TAG, "Updating token...");
            // Stored as the token type, a space and the access token; this exact value is what the
            // equality check above later compares.
            String token = credentials.getType() + " " + credentials.getAccessToken();
            saver.putAuth0Token(token);
            // A failure in the SDK is only logged, so the resend still happens with the saved
            // token.
            try {
                SDKManager.setAuthToken(credentials.getAccessToken());
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().log("Failed to set auth token on SDK: " + e.getMessage());
            }
            return updateAuth0Token(response, token);
        }
        return null;
    }

    private Request updateAuth0Token(Response response, String authToken) {
        return response.request()
                .newBuilder()
                .removeHeader("Authorization")
                .header("Authorization", authToken)
                .build();
    }

}
