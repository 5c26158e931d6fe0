package com.valdetec.texter.activities.main.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdetec.framework.ServiceBoundRoboFragmentActivity;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.NoInternetConnectionDialogFragment;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.PhoneUtil;

import javax.inject.Inject;
import javax.inject.Named;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of every screen: broker access through the bound service, analytics, the no-connection
 * dialog, and the way back to login once the account is logged out.
 */
public class AbstractRoboFragmentActivity extends ServiceBoundRoboFragmentActivity {

    private static final String NO_CONNECTION_DIALOG_TAG = "no_connection_dialog";

    /**
     * One helper per activity, injected during super.onCreate.
     */
    @Inject
    @Named("activityHelper")
    private ActivityHelper activityHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets Calligraphy apply the app font to the views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subscribe("/done/account/logout", new AbstractCallbackHandler(this) {
            @Override
            protected void runOnUiThread(EventData eventData) {
                // Only the root of the task acts: CLEAR_TASK closes every other screen of the task
                // along with it, so login is started once.
                if (!isTaskRoot()) {
                    return;
                }
                Intent intent = new Intent(AbstractRoboFragmentActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (activityHelper != null) {
            activityHelper.onDestroy();
        }
        super.onDestroy();
    }

    protected ActivityHelper getActivityHelper() {
        return activityHelper;
    }

    public void firebaseAnalyticsLogEvent(String tag, String event) {
        firebaseAnalyticsLogEvent(tag, event, null);
    }

    public void firebaseAnalyticsLogEvent(String tag, String event, Bundle params) {
        FirebaseAnalytics.getInstance(this).logEvent(event, params);
    }

    public boolean isV1(Context context) {
        return SessionSaver.getInstance(context).isV1();
    }

    /**
     * Shows the no-connection dialog, once: a dialog already on screen is not stacked again.
     */
    public void lostConnection() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (isFinishing() || fragmentManager.isStateSaved()
                || fragmentManager.findFragmentByTag(NO_CONNECTION_DIALOG_TAG) != null) {
            return;
        }
        firebaseAnalyticsLogEvent(getClass().getSimpleName(), AnalyticsHelper.ALL_SCREENS_NO_CONNECTION_VIEW);
        NoInternetConnectionDialogFragment.newInstance().show(fragmentManager, NO_CONNECTION_DIALOG_TAG);
    }

    protected void showBannerIfNoConnection() {
        if (!PhoneUtil.isNetworkConnected(this)) {
            lostConnection();
        }
    }
}
