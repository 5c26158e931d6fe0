/*
 * Builds and caches the Retrofit clients the app talks through. getWebclient lazily builds a JSON
 * client from the base URL saved in the session, and getWebclientForAttachments builds a
 * converter-less client from the same URL. getLoginWebClient builds a fresh client against the
 * resource host on every call. The cached clients share one OkHttp setup: a retry interceptor, a
 * token authenticator and a one-request dispatcher.
 */
package com.valdetec.webclient2.main;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.webclient2.exception.UnableCreateWebClientException;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.apache.commons.lang.StringUtils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {
    static final String TAG = RetrofitManager.class.getName();

    private static final String baseV1Url = "https://api.texting.example";

    private static Retrofit instance = null;
    private static Retrofit attachmentsInstance = null;
    /**
     * Set whenever the JSON client is built and read by isV1; null until then.
     */
    private static String baseUrl = null;

    private RetrofitManager() {
    }

    /**
     * Also records apiURL in baseUrl for isV1. Lenient Gson accepts slightly malformed JSON, such
     * as unquoted names, instead of failing the call.
     */
    private synchronized static Retrofit getJSONWebclient(Context context, String apiURL) {
        baseUrl = apiURL;
        OkHttpClient client = getOkHttpClient(context);

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        instance = new Retrofit.Builder()
                .client(client)
                .baseUrl(apiURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return instance;
    }

    /**
     * No converter is added, so services on this client can use only Retrofit's built-in raw types
     * such as ResponseBody.
     */
    private synchronized static Retrofit getWebclient(Context context, String apiURL) {
        OkHttpClient client = getOkHttpClient(context);

        return new Retrofit.Builder()
                .client(client)
                .baseUrl(apiURL)
                .build();
    }

    private static OkHttpClient getOkHttpClient(Context context) {
        RetryAndAuthenticationInterceptor loggingInterceptor = new RetryAndAuthenticationInterceptor(context);
        TokenAuthenticator authenticator = new TokenAuthenticator(context);
        Dispatcher dispatcher = new Dispatcher();
        // Each client gets its own dispatcher, so at most one asynchronous call per client runs at
        // a time and further enqueued calls wait; synchronous calls are not limited by it.
        dispatcher.setMaxRequests(1);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .authenticator(authenticator)
                .dispatcher(dispatcher)
                .build();
        return client;
    }


    public synchronized static Retrofit getWebclient(Context context) throws UnableCreateWebClientException {
        String apiURL;
        // Only the first call, or the first after removeWebClient, reads the session; later calls
        // return the cached client even if the saved URL has changed.
        if (instance == null) {
            apiURL = SessionSaver.getInstance(context).getApiBaseUrl();

            // Retrofit's builder rejects an empty or null base URL, so the case is logged to
            // Crashlytics and reported as an IOException subclass instead.
            if (StringUtils.isEmpty(apiURL)) {
                FirebaseCrashlytics.getInstance().log("E/" + TAG + "Trying to create webclient with empty base url!!!");
                throw new UnableCreateWebClientException("Trying to create webclient with empty url!!!");
            }
            Log.d(TAG, "Webclient=null, initting with url=" + apiURL);
            instance = getJSONWebclient(context, apiURL);
        }
        return instance;
    }

    public synchronized static Retrofit getWebclientForAttachments(Context context) throws UnableCreateWebClientException {
        if (attachmentsInstance == null) {
            String apiURL = SessionSaver.getInstance(context).getApiBaseUrl();

            if (StringUtils.isEmpty(apiURL)) {
                FirebaseCrashlytics.getInstance().log("E/" + TAG + "Trying to create webclient with empty base url!!!");
                throw new UnableCreateWebClientException("Trying to create webclient with empty url!!!");
            }
            Log.d(TAG, "Webclient=null, initting with url=" + apiURL);
            attachmentsInstance = getWebclient(context, apiURL);
        }
        return attachmentsInstance;
    }

    public static boolean isV1(Context mContext) {
        // Before any JSON client exists, the login host from resources is used instead.
        if(baseUrl == null) {
            baseUrl = ApiConstants.getHost(mContext);
        }
        return baseV1Url.equals(baseUrl);
    }

    /**
     * Builds a new client on each call, with the interceptor but no authenticator or dispatcher
     * limit, so a 401 here is not refreshed.
     */
    public synchronized static Retrofit getLoginWebClient(Context context) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        RetryAndAuthenticationInterceptor loggingInterceptor = new RetryAndAuthenticationInterceptor(context);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();

        Log.d(TAG, "Initting login client with url=" + ApiConstants.getHost(context));
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(ApiConstants.getHost(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    /**
     * Only the JSON client is cleared; the attachments client and baseUrl keep their values.
     */
    public static void removeWebClient() {
        Log.d(TAG, "Clearing webclient!!!!");
        instance = null;
    }
}
