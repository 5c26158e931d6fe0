/*
 * Dialog fragment base that logs Firebase Analytics events itself and hides the soft keyboard. The
 * FirebaseAnalytics instance is taken once in onCreate and reused, so events sent before onCreate,
 * or after a null context there, are dropped with a logcat warning and a Crashlytics breadcrumb.
 */
package com.valdetec.texter.activities.main.v2.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.BrokerBoundDialogFragment;

/**
 * Use this class to get Firebase Analytics methods
 */
public class AnalyticsBrokerBoundDialogFragment extends BrokerBoundDialogFragment {

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog not yet attached has no context; the field then stays null and every later log
        // call takes the warning branch.
        Context context = getContext();
        if (context != null) {
            this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    protected void firebaseAnalyticsLogEvent(String tag, String event) {
        firebaseAnalyticsLogEvent(tag, event, null);
    }

    protected void firebaseAnalyticsLogEvent(String tag, String event, Bundle params) {

        if (this.firebaseAnalytics == null) {
            Log.w(tag, "Can't log event to Firebase Analytics due to activity is null!");
            // The Crashlytics log keeps a record of the dropped event for later crash reports,
            // where logcat output is not kept.
            FirebaseCrashlytics.getInstance().log("==A AnalyticsBrokerBoundDialogFragment: Can't log event to Firebase Analytics due to firebaseAnalytics is null!");
        } else {
            firebaseAnalytics.logEvent(event, params);
        }
    }

    protected void closeKeyboard() {
        Activity activity = getLifecycleActivity();
        // A detached dialog has no focused window to hide a keyboard from, so it returns without
        // doing anything.
        if (activity == null) {
            return;
        }

        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
