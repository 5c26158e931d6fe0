/*
 * Shows a busy indicator in a dialog styled by TransparentProgressDialog. Every static show
 * overload fills in defaults and ends in the six-argument version, which builds the dialog, adds a
 * ProgressBar, shows it and returns it.
 */
package com.valdetec.texter.activities.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valdetec.texter.R;

/**
 * A dialog for showing a busy state to the user, for example, while uploading/downloading a file. Makes use of a
 * transparent background.
 */
public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Context context) {
        super(context, R.style.TransparentProgressDialog);
    }

    /**
     * Defaults: empty title and message, indeterminate, not cancelable, no cancel listener.
     */
    public static TransparentProgressDialog show(Context context) {
        return show(context, "", "", true, false, null);
    }

    /**
     * Passes indeterminate as false, unlike the no-argument form.
     */
    public static TransparentProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static TransparentProgressDialog show(Context context, CharSequence title,
                                                 CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static TransparentProgressDialog show(Context context, CharSequence title,
                                                 CharSequence message, boolean indeterminate,
                                                 boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static TransparentProgressDialog show(Context context, CharSequence title,
                                                 CharSequence message, boolean indeterminate,
                                                 boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        TransparentProgressDialog dialog = new TransparentProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);

        // The progress bar is the only view added here, sized to wrap its own content.
        dialog.addContentView(new ProgressBar(context), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Already showing when returned, so the caller must keep the reference to dismiss it
        // later.
        dialog.show();

        return dialog;
    }
}
