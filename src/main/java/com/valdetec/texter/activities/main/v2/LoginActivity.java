/*
 * Hosts the login fragment and turns login outcome events from the pub/sub bus into navigation or
 * alert dialogs. onCreate adds the fragment once, registers all subscribers, and one second later
 * clears the unauthorized flag on RetryAndAuthenticationInterceptor. onNewIntent receives
 * encrypted SSO tokens as extras, decrypts them and publishes an SSO login with the region code. A
 * successful login opens the screen the current intent asks for, or the conversations. A skip
 * event opens the line switcher marked as started from login; failures show one-button alerts, and
 * an expired password offers a reset link.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.dialog.DialogFactory;
import com.valdetec.texter.activities.dialog.callback.TwoButtonDialogCallback;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.activities.main.v2.fragments.LoginFragment;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.webclient2.main.RetryAndAuthenticationInterceptor;

import org.apache.commons.lang.StringUtils;

public class LoginActivity extends AbstractRoboFragmentActivity {

    private final String TAG = LoginActivity.class.getSimpleName();
    private Handler handler;

    /**
     * Set to "US" in onCreate and passed last in the SSO login publish; onNewIntent only runs on
     * an existing instance, so the value is already set there.
     */
    private String regionCode = null;

    private AbstractCallbackHandler doneAccountLoginCallback;
    private AbstractCallbackHandler failLoginCallback;
    private AbstractCallbackHandler failLoginPasswordCallback;
    private AbstractCallbackHandler failNoLinesCallback;
    private AbstractCallbackHandler skipToLineSwitcherCallback;
    private AbstractCallbackHandler passwordExpiredCallback;

    /**
     * Extra keys under which the SSO tokens arrive in encrypted form; each is decrypted with
     * staticDecrypt before use.
     */
    private static String AUTH0_TOKEN = "AUTH0_TOKEN";
    private static String AUTH0_TOKEN_TYPE = "AUTH0_TOKEN_TYPE";
    private static String AUTH0_REFRESH_TOKEN = "AUTH0_REFRESH_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);

        firebaseAnalyticsLogEvent(TAG, "Login__View");

        regionCode = "US";

        // check if the fragment is already added, otherwise add it
        FragmentManager fm = getSupportFragmentManager();
        // Looked up by its class-name tag so that, when the activity is recreated and the fragment
        // manager restores the fragment, a second copy is not added.
        LoginFragment fragment = (LoginFragment) fm.findFragmentByTag(LoginFragment.class.getSimpleName());
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = LoginFragment.newInstance();
            // The launching intent's extras are handed to the fragment unchanged as its arguments.
            fragment.setArguments(getIntent().getExtras());
            ft.add(R.id.login_container, fragment, LoginFragment.class.getSimpleName());
            ft.commit();
        }

        initSubscribers();

        // after one second, set unauthorized flag to false.
        handler = new Handler();
        // Runs once, 1000 ms after onCreate, on the Handler created here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RetryAndAuthenticationInterceptor.setUnathorized(false);
            }
        }, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String saveToken = intent.getStringExtra(AUTH0_TOKEN);
        String accessToken = Cryptographer.getInstance().staticDecrypt(saveToken);

        String saveTokenType = intent.getStringExtra(AUTH0_TOKEN_TYPE);
        String tokenType = Cryptographer.getInstance().staticDecrypt(saveTokenType);

        String saveRefreshToken = intent.getStringExtra(AUTH0_REFRESH_TOKEN);
        String refreshToken = Cryptographer.getInstance().staticDecrypt(saveRefreshToken);

        // All three decrypted values must be non-empty; if any is missing, no login is published,
        // but the intent is still stored below.
        if (StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(tokenType) && StringUtils.isNotEmpty(refreshToken)) {
            publish("/account/login/sso", accessToken, tokenType, refreshToken, regionCode);
        }

        // Stores the new intent so that getIntent in the login success handler sees these extras
        // rather than the original launch intent.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    private void initSubscribers() {
        doneAccountLoginCallback = new AbstractCallbackHandler(getActivityHelper().getActivity()) {
            protected void runOnUiThread(EventData ev) {
                Intent i = getIntent();

                // The intent decides where to go after login; a null class means it named no
                // destination.
                Class<?> activityClass = StartupActivity.getNextActivityClassByIntent(TAG, getApplicationContext(), i);

                // Go to the activity the intent asks for; without one, open the conversations.
                if (activityClass != null) {
                    // Reuses the incoming intent with its extras and points it at the chosen
                    // class; setFlags replaces any flags it already carried with CLEAR_TOP alone.
                    i = i.setClass(LoginActivity.this, activityClass);
                    i = i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(i);
                    finish();
                } else {
                    Intent conversationActivity = new Intent(LoginActivity.this, ConversationsActivity.class);
                    conversationActivity = conversationActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(conversationActivity);
                    finish();
                }

            }
        };

        skipToLineSwitcherCallback = new AbstractCallbackHandler(getActivityHelper().getActivity()) {
            @Override
            protected void runOnUiThread(EventData ev) {
                Intent intent = new Intent(LoginActivity.this, LineSwitcherActivity.class);
                // Makes the line switcher log into the mobile SDK after the first line setup
                // instead of only setting the active line.
                intent.putExtra(LineSwitcherActivity.STARTED_FROM_LOGIN, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };

        failLoginCallback = new AbstractCallbackHandler(getActivityHelper().getActivity()) {

            protected void runOnUiThread(EventData ev) {

                DialogFactory.generateOneButtonAlertDialog(LoginActivity.this,
                        getString(R.string.login_failed), getString(R.string.login_failed_header), false, 0, false, new Runnable() {
                            @Override
                            public void run() {
                                firebaseAnalyticsLogEvent(TAG, "Login__Alert_Failed_Tap");
                            }
                        }).show();

            }

        };

        failLoginPasswordCallback = new AbstractCallbackHandler(getActivityHelper().getActivity()) {

            protected void runOnUiThread(EventData ev) {
                DialogFactory.generateOneButtonAlertDialog(LoginActivity.this,
                        getString(R.string.login_authentication_failure_message), getString(R.string.login_failed), false, 0, false, new Runnable() {
                            @Override
                            public void run() {
                                firebaseAnalyticsLogEvent(TAG, "Login__Alert_CredentialsIncorrect_Tap");
                            }
                        }).show();

            }

        };

        failNoLinesCallback = new AbstractCallbackHandler(getActivityHelper().getActivity()) {

            protected void runOnUiThread(EventData ev) {
                DialogFactory.generateOneButtonAlertDialog(LoginActivity.this,
                        getString(R.string.no_lines_access_error_message), getString(R.string.login_failed), false, 0, false, new Runnable() {
                            @Override
                            public void run() {
                                firebaseAnalyticsLogEvent(TAG, "Login__Alert_Nolines_Tap");
                            }
                        }).show();

            }

        };

        passwordExpiredCallback = new AbstractCallbackHandler(getActivityHelper().getActivity()) {

            @Override
            protected void runOnUiThread(EventData ev) {

                // The reset address is the first value of the event data and is opened with
                // ACTION_VIEW when the first button is pressed.
                final String url = EventDataUtil.getString(ev, 0);

                DialogFactory.generateTwoButtonAlertDialog(LoginActivity.this,
                        getString(R.string.password_expired),
                        getString(R.string.please_reset_your_password),
                        getString(R.string.reset),
                        getString(android.R.string.cancel), new TwoButtonDialogCallback() {
                            @Override
                            public void button1Pressed() {
                                firebaseAnalyticsLogEvent(TAG, "Login__Alert_PasswordExpired_Ok_Tap");
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }

                            @Override
                            public void button2Pressed() {
                                // The second button is handled as a cancel, so it logs the same
                                // cancel event.
                                dialogCancelled();
                            }

                            @Override
                            public void dialogCancelled() {
                                firebaseAnalyticsLogEvent(TAG, "Login__Alert_PasswordExpired_Cancel_Tap");
                            }
                        }).show();
            }
        };

        // Subscriptions are registered only after every handler above is assigned. The
        // login/password failure shows the generic login-failed alert, while the auth problem
        // event shows the authentication failure message.
        subscribe("/done/account/login", doneAccountLoginCallback);
        subscribe("/fail/account/password/expired", passwordExpiredCallback);
        subscribe("/fail/account/login/password", failLoginCallback);
        subscribe("/fail/account/auth/problem", failLoginPasswordCallback);
        subscribe("/fail/account/no/lines", failNoLinesCallback);
        subscribe("/skip/to/line/switcher", skipToLineSwitcherCallback);
    }
}
