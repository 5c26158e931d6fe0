/*
 * Builds dialogs for activities in two ways. Subclasses bound to an activity type implement
 * creation and preparation per dialog id. Static helpers build AlertDialogs with one, two or three
 * buttons. Each helper creates a builder, sets title and message, wires button and cancel
 * listeners to the given runnable or callback, and returns the created dialog without showing it.
 */
package com.valdetec.texter.activities.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.dialog.callback.ThreeButtonDialogCallback;
import com.valdetec.texter.activities.dialog.callback.TwoButtonDialogCallback;

/**
 * T fixes the activity type so the two abstract methods receive that subclass without casting.
 */
public abstract class DialogFactory<T extends Activity> {
    /**
     * This is used to create a Dialog specific to a context/Activity
     *
     * @param activity
     * @param id
     * @param args - Bundle used for passing dialog-specific data as necessary
     *
     * @return the dialog to display
     */
    public abstract Dialog getDialog(T activity, int id, Bundle args);

    /**
     * In some cases, you can set dialog properties at creation. In this case
     * override this method and set dialog properties there to save time. If you
     * can, use this method.
     *
     * If this method is not needed, just return the generated dialog
     * as-is.
     *
     * @param activity
     * @param id
     * @param dialog
     * @param bundle - Bundle used for passing dialog-specific data as necessary
     *
     * @return the dialog, prepared for display
     */
    public abstract Dialog prepareDialog(T activity, int id, Dialog dialog, Bundle bundle);

    /**
     * Resolves both string resources through the activity, then delegates to the Context overload
     * that takes a runnable.
     */
    public static Dialog generateOneButtonAlertDialog(final Activity activity, int resIdForDialogMessage, int resIdForTitle, boolean setTitleInHTMLTags, int styleId, boolean isCancelable, Runnable runnableOk) {
        String message = activity.getString(resIdForDialogMessage);
        String title = activity.getString(resIdForTitle);

        return generateOneButtonAlertDialog(activity, message, title, setTitleInHTMLTags, styleId, isCancelable, runnableOk);
    }

    /**
     * The OK button calls cancel rather than dismiss, and no cancel listener is set here, so the
     * dialog closes with no further action.
     */
    public static AlertDialog generateOneButtonAlertDialog(final Context context, String message, String title, boolean setTitleInHTMLTags, int styleId, boolean isCancelable) {
        AlertDialog.Builder builder;

        // A styleId of 0 means no theme, so the builder constructor that takes only the context is
        // used.
        if (styleId != 0) {
            builder = new AlertDialog.Builder(context, styleId);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        if (setTitleInHTMLTags) {
            // The title is wrapped in bold tags and parsed as HTML, so any markup already in the
            // title is also interpreted; "Error" becomes "<b>Error</b>".
            builder.setTitle(Html.fromHtml("<b>" + title + "</b>"));
        } else {
            builder.setTitle(title);
        }
        builder.setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    public static AlertDialog generateOneButtonAlertDialog(final Context context, String message, String title, boolean setTitleInHTMLTags, int styleId, boolean isCancelable, final Runnable runnableOk) {
        AlertDialog.Builder builder;

        if (styleId != 0) {
            builder = new AlertDialog.Builder(context, styleId);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        if (setTitleInHTMLTags) {
            builder.setTitle(Html.fromHtml("<b>" + title + "</b>"));
        } else {
            builder.setTitle(title);
        }
        builder.setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A null runnable is allowed; OK then just closes the dialog.
                        if (runnableOk != null) {
                            runnableOk.run();
                        }
                        // Dismiss, not cancel, so the cancel listener below does not run the
                        // runnable a second time.
                        dialog.dismiss();
                    }
                });

        // When the dialog can be cancelled by back or an outside touch, cancelling runs the same
        // runnable as OK, so the runnable runs once on either path. The listener is set only for a
        // non-null runnable because it calls the runnable without a check.
        if (isCancelable && runnableOk != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    runnableOk.run();
                }
            });
        }
        return builder.create();
    }

    /**
     * button1 is the positive button and button2 the negative one. The callback may be null, in
     * which case each button only dismisses the dialog.
     */
    public static Dialog generateTwoButtonAlertDialog(Activity activity, String title, String message, String button1, String button2, final TwoButtonDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null)
                    callback.button1Pressed();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null)
                    callback.button2Pressed();
                dialog.dismiss();
            }
        });
        // Cancelling reports dialogCancelled, separate from the two button callbacks.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.dialogCancelled();
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * button1 is positive, button2 neutral and button3 negative. Unlike the two-button helper, the
     * callback is called without a null check, so it must be non-null. Each handler dismisses the
     * dialog before calling it.
     */
    public static Dialog generateThreeButtonAlertDialog(Activity activity, String title, String message, String button1, String button2, String button3, final ThreeButtonDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.button1Pressed();
            }
        });

        builder.setNeutralButton(button2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.button2Pressed();
            }
        });

        builder.setNegativeButton(button3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.button3Pressed();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                callback.dialogCancelled();
            }
        });

        return builder.create();
    }
}
