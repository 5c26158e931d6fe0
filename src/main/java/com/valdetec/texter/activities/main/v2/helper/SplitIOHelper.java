/*
 * Keeps one process-wide Split feature-flag client, keyed by the session account id.
 * initializeSplit builds the client and registers ready and timeout handlers. These handlers set
 * the static isSDKReady flag and notify the single registered listener. shouldEnableTranslator
 * reads the translator flag only once that flag is true. logout destroys the client and clears the
 * flag, so the next initializeSplit builds a fresh client.
 */
package com.valdetec.texter.activities.main.v2.helper;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.util.SessionSaver;

import io.split.android.client.SplitClient;
import io.split.android.client.SplitClientConfig;
import io.split.android.client.SplitFactory;
import io.split.android.client.SplitFactoryBuilder;
import io.split.android.client.api.Key;
import io.split.android.client.events.SplitEvent;
import io.split.android.client.events.SplitEventTask;

public class SplitIOHelper {

    private final Context context;
    private SplitClient client;
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private static SplitIOHelper INSTANCE = null;
    /**
     * Static and public, so it is shared by every caller and cleared only by the timeout handler
     * and logout.
     */
    public static boolean isSDKReady;

    private SplitIOHelper(Context context){
        this.context = context;
    }

    public static SplitIOHelper getInstance(Context context){
        if(INSTANCE == null){
            // The first caller's context is reduced to the application context and kept for every
            // later call.
            INSTANCE = new SplitIOHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public void initializeSplit(){
        // Runs again when no client exists or it never became ready, for example after a timeout.
        // setup then swaps in a new client.
        if(this.client == null || !isSDKReady) {
            setup();
            // setup leaves client unchanged when building throws, so a failure on the first
            // attempt ends here with no handlers registered.
            if (client == null) {
                return;
            }
            client.on(SplitEvent.SDK_READY, new SplitEventTask() {
                @Override
                public void onPostExecutionView(SplitClient splitClient) {
                    isSDKReady = true;
                    if(sdkResultReady != null){
                        sdkResultReady.sdkResultReady(true);
                    }
                }
            });
            client.on(SplitEvent.SDK_READY_TIMED_OUT, new SplitEventTask() {
                @Override
                public void onPostExecutionView(SplitClient splitClient) {
                    isSDKReady = false;
                    if(sdkResultReady != null){
                        sdkResultReady.sdkResultReady(false);
                    }
                }
            });
            // The SDK drops an SDK_READY listener added after the event fired (a local flags file
            // can be read before the listeners above are added).
            if(client.isReady()){
                // Only the flag is set on this path; the listener is not called.
                isSDKReady = true;
            }
        }
    }

    /**
     * Starts as a no-op so events before any registration are ignored. The setter accepts null,
     * which is why the handlers check for it.
     */
    private SDKCallbackListener sdkResultReady = (result) -> {};

    public void setSDKCallbackListener(SDKCallbackListener sdkResultReady) {
        this.sdkResultReady = sdkResultReady;
    }

    public interface SDKCallbackListener {
        public void sdkResultReady(Boolean result);
    }

    public Boolean shouldEnableTranslator() {
        Boolean enabled = false;

        // Returns false until ready, without touching client, which may be null.
        if (!isSDKReady) {
            return enabled;
        }

        String treatment = client.getTreatment(context.getString(R.string.splitIO_translatorTreatment));
        // Any treatment other than the on key yields false, so an unknown treatment such as
        // "control" disables the translator just as the off key does.
        if(treatment.equals(context.getString(R.string.splitIO_simpleKey))) {
            enabled = true;
        }
        else if(treatment.equals(context.getString(R.string.splitIO_offKey))) {
            enabled = false;
        }

        return enabled;
    }

    public void logout(){
        if (client != null) {
            client.destroy();
        }
        client = null;
        // The listener stays registered and will be notified by the handlers of the next client.
        isSDKReady = false;
    }

    //PRIVATE API's

    private void setup(){
        // Create a config object.
        SplitClientConfig config = SplitClientConfig.builder()
                // Disable streaming updates.
                .streamingEnabled(false)
                .build();

        // Create a SplitClient instance with factory
        String accountID = SessionSaver.getInstance(context).getAccountId();

        Key key = new Key(accountID);
        try {
            // The old client is destroyed only after the new factory builds, so a thrown build
            // keeps the previous client in place.
            SplitFactory splitFactory = SplitFactoryBuilder.build(context.getString(R.string.splitIO_apikey), key, config, context.getApplicationContext());
            if (this.client != null) {
                this.client.destroy();
            }
            this.client = splitFactory.client();
        } catch (Exception e){
            crashlytics.log("Exception: " + e.getMessage());
        }

    }
}
