package com.valdetec.texter.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image file helpers for camera capture, attachments and sharing.
 */
public class ValdetecTexterUtil {

    private static final String TAG = ValdetecTexterUtil.class.getSimpleName();

    /**
     * Creates an empty JPEG in the app's external Pictures folder, the folder the FileProvider
     * shares.
     */
    public static File createTempJpegFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * The file path behind a uri: the path of a file uri, the MediaStore data column of a content
     * uri, or, where the provider has no such column, the uri's path.
     */
    public static String GetRealPathFromURI(Context context, Uri contentUri) {
        if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index != -1 && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't read the path of " + contentUri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentUri.getPath();
    }

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) from the photo's EXIF data, read from the
     * file when it exists and from the uri otherwise; 0 when unknown.
     */
    public static int GetPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        try {
            ExifInterface exif;
            if (imagePath != null && new File(imagePath).isFile()) {
                exif = new ExifInterface(imagePath);
            } else {
                InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                if (inputStream == null) {
                    return 0;
                }
                try {
                    exif = new ExifInterface(inputStream);
                } finally {
                    inputStream.close();
                }
            }
            return exif.getRotationDegrees();
        } catch (Exception e) {
            Log.e(TAG, "Can't read the orientation of " + imageUri, e);
            return 0;
        }
    }

    public static boolean tryParseLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
