/*
 * Offers a two-item menu: take a photo with the camera, or pick one from the gallery. It then
 * starts the matching external activity, whose result comes back under REQUEST_IMAGE_CAPTURE or
 * ACTIVITY_SELECT_IMAGE. A tap goes through handleDialogSelection, which logs an analytics event
 * and calls handleTakePhoto or handleSendPhoto. Both first check a storage permission; if it is
 * missing, they request it from the host activity and stop, so the user must tap again after
 * granting. The result receiver is the host when it is a MessageTranslatorActivity, and the parent
 * fragment otherwise. For a camera shot, the temp file's Uri is handed over through onImageUri
 * before the camera starts.
 */
package com.valdetec.texter.activities.main.v2.fragments.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.fragments.AnalyticsBrokerBoundDialogFragment;
import com.valdetec.texter.activities.main.v2.messaging.MessageTranslatorActivity;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.util.ValdetecTexterUtil;
import com.valdetec.util.Toaster;

import java.io.File;
import java.io.IOException;

/**
 * AttachmentDialog is an android dialog allows user to take media from camera and/or send media from library.
 * This dialog extends the AnalyticsBrokerBoundDialogFragment
 */
public class AttachmentDialog extends AnalyticsBrokerBoundDialogFragment {
    private static final String TAG = AttachmentDialog.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult. Whoever receives onActivityResult, the host
     * activity or the parent fragment, tells a camera result from a gallery pick by these values.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 111;
    public static final int ACTIVITY_SELECT_IMAGE = 222;

    public static AttachmentDialog newInstance() {
        return new AttachmentDialog();
    }

    /**
     * The order of chooseActions fixes the which index: 0 is take photo and 1 is send photo,
     * matching the cases in handleDialogSelection.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] chooseActions = new CharSequence[] {
                getLifecycleActivity().getString(R.string.take_photo),
                getLifecycleActivity().getString(R.string.send_photo)
        };

        // Dialog State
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
        firebaseAnalyticsLogEvent(TAG, "ImageMenu__View");
    }

    /**
     * which is the index of the tapped item. Any index other than 0 or 1 does nothing.
     */
    private void handleDialogSelection(int which) {
        switch (which) {
            case 0: {
                // Log take photo tap to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "ImageMenu__Camera_Tap");

                // Take a photo with camera
                handleTakePhoto();
                break;
            }

            case 1: {
                // Log choose from library tap to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "ImageMenu__Library_Tap");

                // Select a photo from gallery
                handleSendPhoto();
                break;
            }

            default:
                // Don't do anything
        }
    }

    /**
     * Opens the gallery picker with ACTION_PICK over external image content. It returns without
     * opening anything if the fragment is detached, if permission is missing (after requesting
     * it), or if there is no parent fragment outside MessageTranslatorActivity.
     */
    private void handleSendPhoto() {
        final Activity context = getLifecycleActivity();

        if (context == null) {
            return;
        }

        // When this permission is not granted, read and write are requested together. The outcome
        // goes to the host activity under MessagesActivity's request code, and the picker is not
        // opened on this tap.
        int hasWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    context,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    MessagesActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
            );

            // Log storage permission view event to Firebase Analytics
            firebaseAnalyticsLogEvent(TAG, "Request__StoragePermissions_View");

            return;
        }

        try {
            // A MessageTranslatorActivity host receives the result itself. Any other host relies
            // on the parent fragment starting the activity, so that the fragment's
            // onActivityResult gets the pick.
            if (context instanceof MessageTranslatorActivity) {
                context.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ACTIVITY_SELECT_IMAGE);
            } else {
                Fragment parentFragment = this.getParentFragment();

                if (parentFragment == null) {
                    return;
                }

                // Pick an image from the gallery
                parentFragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ACTIVITY_SELECT_IMAGE);
            }
        } catch (Exception e) {
            // Any exception while starting the picker is recorded to Crashlytics and otherwise
            // swallowed, so the user sees no error.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Creates a temp JPEG file and gives the receiver its file Uri. It then starts the camera with
     * a FileProvider content Uri for that same file as EXTRA_OUTPUT, so the receiver already knows
     * where the photo lands when REQUEST_IMAGE_CAPTURE returns.
     */
    private void handleTakePhoto() {
        final Activity context = getLifecycleActivity();

        if (context == null) {
            return;
        }

        // This check is on the write permission. As in handleSendPhoto, a missing grant requests
        // both permissions and stops.
        int hasWritePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    context,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    MessagesActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
            );

            return;
        }

        File photoFile;
        try {
            // The receiver gets the file Uri from Uri.fromFile before the camera runs, and must
            // keep it to find the image when the capture result arrives.
            photoFile = ValdetecTexterUtil.createTempJpegFile(context);
            if (context instanceof MessageTranslatorActivity) {
                ((MessageTranslatorActivity) context).getComposerFragment().onImageUri(Uri.fromFile(photoFile));
            } else {
                // The parent fragment is cast to IOnTempFileSet, so any fragment hosting this
                // dialog outside MessageTranslatorActivity has to implement that interface.
                if (this.getParentFragment() != null) {
                    ((IOnTempFileSet)this.getParentFragment()).onImageUri(Uri.fromFile(photoFile));
                }
            }
        } catch (IOException e) {
            // If the file cannot be created, or onImageUri throws IOException, the error is
            // recorded and a short toast says capture is unavailable. The camera is then not
            // started.
            FirebaseCrashlytics.getInstance().recordException(e);
            Toaster.showShort(context, getString(R.string.image_capture_unavailable));
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The camera app writes to a content Uri from the FileProvider whose authority is the
        // app's package name plus that suffix. FLAG_GRANT_READ_URI_PERMISSION is set on the
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.valdetec.texter.provider", photoFile));
        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE. In that
        // case only the toast is shown, although the receiver has already been given the temp file
        // Uri.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            if (context instanceof MessageTranslatorActivity) {
                context.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            } else {
                Fragment parentFragment = this.getParentFragment();

                if (parentFragment == null) {
                    return;
                }

                // Handle an image from camera
                parentFragment.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        } else {
            Toaster.showShort(context, getString(R.string.image_capture_unavailable));
        }
    }

    /**
     * Implemented by a parent fragment to receive the temp JPEG file's Uri before the camera
     * starts. An IOException thrown from it is treated by handleTakePhoto like a failed file
     * creation.
     */
    public interface IOnTempFileSet {
        public void onImageUri(Uri tempJpegFile) throws IOException;
    }
}
