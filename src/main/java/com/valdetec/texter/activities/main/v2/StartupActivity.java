package com.valdetec.texter.activities.main.v2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.valdetec.framework.Application;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.components.notification.NotificationComponent;
import com.valdetec.texter.util.SessionSaver;

/**
 * Launcher. With a stored account it logs in again in the background and opens the screen the
 * launch intent asks for, or the conversation list; otherwise, or when that login fails, it opens
 * the login screen, which gets the launch intent to route it after login.
 */
public class StartupActivity extends AbstractRoboFragmentActivity {

    private static final String TAG = StartupActivity.class.getSimpleName();

    /**
     * True while the auto login still has to be published; it is published once the service is
     * bound, so that it reaches the account component.
     */
    private boolean autoLoginPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        if (!SessionSaver.getInstance(this).isActiveAccountExists()) {
            openLogin();
            return;
        }

        // Subscribed before the login is published, so neither answer can be missed.
        subscribe("/success/account/login/auto", new AbstractCallbackHandler(this) {
            @Override
            protected void runOnUiThread(EventData eventData) {
                openNextActivity();
            }
        });
        subscribe("/fail/account/login/auto", new AbstractCallbackHandler(this) {
            @Override
            protected void runOnUiThread(EventData eventData) {
                Log.w(TAG, "Auto login failed");
                openLogin();
            }
        });
        autoLoginPending = true;
    }

    @Override
    public void onServiceConnected(Service service, Application broker) {
        super.onServiceConnected(service, broker);
        if (autoLoginPending) {
            autoLoginPending = false;
            publish("/account/login/auto");
        }
    }

    private void openNextActivity() {
        Intent intent = getIntent();
        Class<?> activityClass = getNextActivityClassByIntent(TAG, this, intent);
        if (activityClass != null) {
            intent.setClass(this, activityClass);
        } else {
            intent = new Intent(this, ConversationsActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void openLogin() {
        // The launch intent goes along, so LoginActivity can open its target after login.
        Intent intent = getIntent();
        intent.setClass(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Picks the screen an incoming intent asks for: MessagesActivity for a shared image or a
     * messaging deep link, ConversationsActivity for a notification tap, null for anything else.
     */
    public static Class<?> getNextActivityClassByIntent(String tag, Context context, Intent intent) {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        String type = intent.getType();
        Uri data = intent.getData();

        if (Intent.ACTION_SEND.equals(action) && type != null && type.toLowerCase().startsWith("image/")) {
            Log.d(tag, "Shared image");
            return MessagesActivity.class;
        }

        if (Intent.ACTION_VIEW.equals(action) && intent.hasCategory(Intent.CATEGORY_BROWSABLE)
                && data != null && context.getString(R.string.deep_link_scheme).equalsIgnoreCase(data.getScheme())) {
            Log.d(tag, "Messaging deep link");
            return MessagesActivity.class;
        }

        if (NotificationComponent.INTENT_ANDROID_NOTIFICATION_CLICKED_PHONE.equals(action)
                || intent.hasExtra(NotificationComponent.EXTRA_CONVERSATION_FINGERPRINT)) {
            Log.d(tag, "Notification click");
            return ConversationsActivity.class;
        }

        return null;
    }
}
