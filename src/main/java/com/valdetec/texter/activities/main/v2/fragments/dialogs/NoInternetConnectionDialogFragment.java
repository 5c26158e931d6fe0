/*
 * Shows a warning that cannot be dismissed by the back key or an outside touch; only its OK button
 * closes it.
 */
package com.valdetec.texter.activities.main.v2.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valdetec.framework.BrokerBoundDialogFragment;
import com.valdetec.texter.R;

public class NoInternetConnectionDialogFragment extends BrokerBoundDialogFragment {

    public static NoInternetConnectionDialogFragment newInstance() {
        return new NoInternetConnectionDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fragment's own cancelable flag is what DialogFragment applies to its dialog, so the
        // builder's setCancelable alone would not keep it open.
        setCancelable(false);
        return generateOneButtonAlertDialog(getLifecycleActivity(),
                getString(R.string.dlg_no_connection_body_text),
                getString(R.string.warning));
    }

    /**
     * Builds the one-button dialog; note that the message text comes before the title in the
     * argument order.
     */
    public static AlertDialog generateOneButtonAlertDialog(Context context, String text, String title) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);

        alertDialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK cancels the dialog, which reaches the fragment's onCancel and then dismisses
                // it.
                dialog.cancel();
            }
        });

        return alertDialogBuilder.create();
    }
}
