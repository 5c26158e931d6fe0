/*
 * Wraps each call on the app's OkHttp clients. It stamps the saved token and active line id onto
 * the request, makes up to four attempts following HttpRetryManager's verdict, and turns the final
 * outcome into a response or an exception. A static unauthorized flag, set by TokenAuthenticator
 * when token renewal gets a 401, makes later requests fail with UnauthorizedException.
 */
package com.valdetec.webclient2.main;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.exception.RequestDeliveryFailedException;
import com.valdetec.texter.exception.RequestFailedException;
import com.valdetec.texter.framework.service.AndroidTexterBrokerService;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.webclient2.exception.UnauthorizedException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;

public class RetryAndAuthenticationInterceptor implements Interceptor {
    private static final String TAG = RetryAndAuthenticationInterceptor.class.getSimpleName();
    private Context mContext;
    /**
     * Static, so one flag covers all clients; it stays set until setUnathorized(false) is called.
     */
    private static boolean isUnathorized = false;

    public RetryAndAuthenticationInterceptor(Context context) {
        this.mContext = context;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Checked once before the loop to drop requests immediately, without sending the logout
        // intent.
        if (isUnathorized) {
            throwUnauthorizedException();
        }

        Response response = null;
        boolean success = false;
        int tryCount = 0;
        int statusCode = 200;
        Exception mIOException = null;

        Request request = chain.request();

        while (!success && tryCount < 4) {
            tryCount++;
            try {
                // OkHttp refuses a new proceed while the previous response is open, so the failed
                // attempt's response is closed first.
                if (response != null) {
                    response.close();
                }
                // Catches the flag being set by the authenticator during an earlier attempt of
                // this same call.
                if (isUnathorized) {
                    sendLogoutIntent(mContext);
                    throwUnauthorizedException();
                }
                mIOException = null;
                if (mContext != null) {
                    // Rebuilt from the original request on each attempt, so a token renewed in the
                    // meantime is picked up.
                    Request.Builder reqBuilder = chain.request().newBuilder();
                    String authToken = SessionSaver.getInstance(mContext).getAuth0Token();
                    if (authToken != null) {
                        updateTokenAndLineId(authToken, reqBuilder);
                    }
                    request = reqBuilder.build();
                }
                // As an application interceptor this runs outside OkHttp's own follow-up stage, so
                // a 401 seen here is one the authenticator could not resolve.
                response = chain.proceed(request);
                success = response.isSuccessful();
                statusCode = response.code();
                // 403 is never retried; it leaves the loop at once.
                if (statusCode == 403) {
                    break;
                }
                if (!success && statusCode >= 400) {
                    // For example, /group/42/message becomes group/42/message, the form
                    // HttpRetryManager matches.
                    String apiUrlString = StringUtils.join(request.url().pathSegments(), "/");
                    ShouldRetryResponse shouldRetryResponse = HttpRetryManager.getInstance(mContext).shouldRetry(statusCode, apiUrlString);
                    if (!shouldRetryResponse.shouldRetry) {
                        break;
                    }
                    if (shouldRetryResponse.sleepDuration > 0) {
                        startRetryDelay(shouldRetryResponse.sleepDuration);
                    }
                }
            } catch (UnauthorizedException e) {
                // UnauthorizedException is an IOException, so it must be caught first; otherwise
                // the next clause would turn it into another retry.
                throw e;
            } catch (IOException e) {
                // Reset at the start of each attempt, so only the last attempt's exception decides
                // the outcome; statusCode keeps its last value, or 200 if no attempt got a
                // response.
                mIOException = new Exception(e);
                success = false;

                Log.w("intercept", "Request error.  Try count = " + tryCount + ". Error = " + e.getMessage());
            }
        }

        // The unsuccessful response is handed back to the caller here, unclosed, after a logout is
        // requested.
        if (statusCode == 403 && request.url().toString().contains("session/update")) {
            sendLogoutIntent(mContext);
            return response;
        } else if (mIOException != null) {
            throw new RequestDeliveryFailedException(mIOException.getMessage());
        } else if (!success) {
            if (response != null) {
                response.close();
            }
            // Four attempts of a retryable 503 on a known path end here after four 5 s sleeps,
            // including one after the last attempt.
            throw new RequestFailedException(statusCode, String.format("HTTP request failed with code:%d , for api %s", statusCode, request.url().toString()));
        }

        return response;
    }

    private void startRetryDelay(long sleepDuration) {
        try {
            Thread.sleep(sleepDuration);
        } catch (InterruptedException e) {
            Log.w("intercept", "Request error. Error = " + e.getMessage());
        }
    }

    private void updateTokenAndLineId(String authToken, Request.Builder reqBuilder) {
        if (authToken == null) {
            return;
        }
        reqBuilder.removeHeader("Authorization");
        reqBuilder.addHeader("Authorization", authToken);

        //sending lineId
        Long lineId = SessionSaver.getInstance(mContext).getActiveLine();
        // A line id of 0 is skipped, leaving any Line-Id header already on the request.
        if (lineId != 0) {
            reqBuilder.removeHeader("Line-Id");
            reqBuilder.addHeader("Line-Id", String.valueOf(lineId));
        }
    }

    private void throwUnauthorizedException() throws UnauthorizedException {
        UnauthorizedException exception = new UnauthorizedException();
        Log.e(TAG, "Dropping the request: ", exception);
        FirebaseCrashlytics.getInstance().recordException(exception);
        throw exception;
    }

    /**
     * Asks AndroidTexterBrokerService, through the account.logout action, to end the session.
     */
    private void sendLogoutIntent(Context context) {
        Log.d(TAG, "Sending logout intent - not authorised");
        Intent logoutIntent = new Intent();
        logoutIntent.setClass(context, AndroidTexterBrokerService.class);
        logoutIntent.setAction("account.logout");
        context.startService(logoutIntent);
    }

    public static boolean isUnathorized() {
        return isUnathorized;
    }

    public static void setUnathorized(boolean unathorized) {
        isUnathorized = unathorized;
    }
}
