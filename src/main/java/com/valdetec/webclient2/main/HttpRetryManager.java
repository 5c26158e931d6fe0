/*
 * Decides, from the HTTP status and request path, whether RetryAndAuthenticationInterceptor should
 * try a request again and how long to wait first. A lazily created singleton loads a set of known
 * API paths from string resources once. Paths are matched in the form the interceptor builds: path
 * segments joined by '/' with no leading slash.
 */
package com.valdetec.webclient2.main;

import android.content.Context;

import com.valdetec.texter.R;

import java.util.HashSet;
import java.util.Set;

public class HttpRetryManager {

    private static HttpRetryManager instance;
    /**
     * Static and filled only by the constructor, so it reflects the resources of the context
     * passed on the first getInstance call.
     */
    private static Set<String> apiUrlSet = new HashSet<>();

    /**
     * In milliseconds, as Thread.sleep takes it: five seconds.
     */
    public static final long RETRY_DELAY = 5 * 1000;

    public static HttpRetryManager getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new HttpRetryManager(applicationContext);
        }
        return instance;
    }

    private HttpRetryManager(Context context) {
        apiUrlSet.add(context.getString(R.string.login_user_url));
        apiUrlSet.add(context.getString(R.string.login_auth_url));
        apiUrlSet.add(context.getString(R.string.default_line_url));
        apiUrlSet.add(context.getString(R.string.reset_version_url));
        apiUrlSet.add(context.getString(R.string.user_url));
        apiUrlSet.add(context.getString(R.string.operator_url));
        apiUrlSet.add(context.getString(R.string.capability_list_url));
        apiUrlSet.add(context.getString(R.string.operator_lines_url));
        apiUrlSet.add(context.getString(R.string.session_update_url));
        apiUrlSet.add(context.getString(R.string.messaging_send_url));
        apiUrlSet.add(context.getString(R.string.contact_list_url));
        apiUrlSet.add(context.getString(R.string.group_list_url));
        apiUrlSet.add(context.getString(R.string.switchboard_session_exchange_url));
        apiUrlSet.add(context.getString(R.string.push_unregister_url));
    }

    public ShouldRetryResponse shouldRetry(int statusCode, String url) {
        ShouldRetryResponse response = new ShouldRetryResponse();
        //rate limits and server errors are retried with a delay, only for known apis; anything else is retried at once
        if(statusCode == 429 || statusCode >= 500) {
            // Group message paths carry an id in the middle, e.g. group/42/message, so they are
            // matched by prefix and suffix instead of by set lookup. A 503 there yields a retry
            // after 5000 ms, while a 503 on an unlisted path leaves shouldRetry false.
            if(url.startsWith("group/") && url.endsWith("/message")) {
                response.shouldRetry = true;
                response.sleepDuration = RETRY_DELAY;
            } else if(apiUrlSet.contains(url)) {
                response.shouldRetry = true;
                response.sleepDuration = RETRY_DELAY;
            }
        } else {
            response.shouldRetry = true;
        }
        return response;
    }
}
