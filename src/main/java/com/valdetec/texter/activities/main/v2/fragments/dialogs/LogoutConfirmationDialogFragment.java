package com.valdetec.texter.activities.main.v2.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.dialog.DialogFactory;
import com.valdetec.texter.activities.dialog.callback.DialogCallbackAdapter;
import com.valdetec.texter.activities.main.v2.fragments.AnalyticsBrokerBoundDialogFragment;

/**
 * LogoutConfirmationDialogFragment
 * It shows logout modal when clicked on main menu
 * It signs out from current account when "logout" button is clicked from modal
 * This class extends the AnalyticsBrokerBoundDialogFragment
 */

public class LogoutConfirmationDialogFragment extends AnalyticsBrokerBoundDialogFragment {
    private static final String TAG = LogoutConfirmationDialogFragment.class.getSimpleName();

    public static LogoutConfirmationDialogFragment newInstance() {
        return new LogoutConfirmationDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Log view event to Firebase Analytics
        firebaseAnalyticsLogEvent(TAG, "LogoutMenu__View");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // button1 is "sign out" and button2 is "cancel", matching the order of the labels passed
        // here. Cancel and backing out log the same event, so analytics cannot tell them apart.
        return DialogFactory.generateTwoButtonAlertDialog(getLifecycleActivity(),
                getString(R.string.sign_out),
                getString(R.string.logout_confirm_message),
                getString(R.string.sign_out),
                getString(R.string.cancel),
                new DialogCallbackAdapter() {
                    @Override
                    public void button1Pressed() {
                        // Log logout tap to Firebase Analytics
                        firebaseAnalyticsLogEvent(TAG, "LogoutMenu__Logout_Tap");

                        Log.d(TAG, "Account logout");

                        // Logging out from the current account
                        publish("/account/logout");
                    }

                    @Override
                    public void button2Pressed() {
                        // Log cancel tap to Firebase Analytics
                        firebaseAnalyticsLogEvent(TAG, "LogoutMenu__Cancel_Tap");
                    }

                    @Override
                    public void dialogCancelled() {
                        // Log cancel tap to Firebase Analytics
                        firebaseAnalyticsLogEvent(TAG, "LogoutMenu__Cancel_Tap");
                    }
                }
        );
    }
}
