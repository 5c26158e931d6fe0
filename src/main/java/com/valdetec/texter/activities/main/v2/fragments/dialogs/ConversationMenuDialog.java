/*
 * Shows the main menu with three items and routes a tap by its index: open a new message screen,
 * open settings, or show the logout confirmation dialog. Each choice logs an analytics event
 * first, and the menu view itself is logged in onStart.
 */
package com.valdetec.texter.activities.main.v2.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.SettingsActivity;
import com.valdetec.texter.activities.main.v2.fragments.AnalyticsBrokerBoundDialogFragment;
import com.valdetec.texter.activities.main.v2.helper.ActivityHelper;

/**
 * ConversationMenuDialog
 * It shows the main menu with the options "new text", "settings" and "sign out"
 */

public class ConversationMenuDialog extends AnalyticsBrokerBoundDialogFragment {
    private static final String TAG = ConversationMenuDialog.class.getSimpleName();

    public static ConversationMenuDialog newInstance() {
        return new ConversationMenuDialog();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The array order sets the which index handled in handleDialogSelection: 0 is new text, 1
        // is settings, 2 is sign out.
        final CharSequence[] chooseActions = new CharSequence[] {
                getLifecycleActivity().getString(R.string.new_text),
                getLifecycleActivity().getString(R.string.settings),
                getLifecycleActivity().getString(R.string.sign_out)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
        builder.setItems(chooseActions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handleDialogSelection(which);
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Log view event to Firebase Analytics
        firebaseAnalyticsLogEvent(TAG, "MainMenu__View");
    }

    private void handleDialogSelection(int which) {
        // An index outside 0 to 2 matches no case and does nothing.
        switch (which) {
            case 0: {
                // Log new text tap to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "MainMenu__NewText_Tap");

                // Handle new text selection
                handleNewMessageSelection();

                break;
            } case 1: {
                // Log settings tap view event to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "MainMenu__Settings_Tap");

                // Handle settings screen selection
                launchSettingsActivity(getContext());

                break;
            } case 2: {
                // Log logout tap to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "MainMenu__Logout_Tap");

                final FragmentActivity lifecycleActivity = getLifecycleActivity();

                // Showing the confirmation needs the activity's fragment manager, so once this
                // fragment is detached it is skipped with a warning.
                if (lifecycleActivity == null) {
                    Log.w(TAG, "Stopping to handle dialog selection due to FragmentActivity is null!");
                    return;
                }

                // New LogoutConfirmationDialogFragment instance created
                LogoutConfirmationDialogFragment testDialog = LogoutConfirmationDialogFragment.newInstance();
                // Nothing is signed out here; that happens only if the user confirms in the dialog
                // shown.
                testDialog.show(
                        lifecycleActivity.getSupportFragmentManager(),
                        "logoutConfirmationDialogFragment"
                );

                break;
            }
        }
    }

    private void handleNewMessageSelection() {
        // Every reference argument is null, both long arguments are -1L and the flag is false, so
        // no conversation details are passed to the messages screen.
        ActivityHelper.openMessagesActivity(getLifecycleActivity(), null,
                null,
                null,
                null,
                null,
                null,
                null,
                -1L,
                false,
                -1L);
    }

    /**
     * launchSettingsActivity
     * It opens SettingsActivity
     * @param context context used to start the activity
     */
    private void launchSettingsActivity(Context context) {
        // getContext() is null when the fragment is detached, and then settings are not opened.
        if (context == null) {
            return;
        }

        context.startActivity(new Intent(context, SettingsActivity.class));
    }
}
