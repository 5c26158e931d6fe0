/*
 * Reads the size and the full bytes of a content uri through a ContentResolver, asking the
 * provider's metadata first and opening the data only when that is missing.
 */
package com.valdetec.util;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * The size in bytes: the provider's OpenableColumns.SIZE when it has one, otherwise the
     * length of the opened file (-1 if unknown).
     */
    public static long getFileSizeFromURI(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        if (cursor != null) {
            try {
                // A missing row or a null SIZE value falls through to opening the file.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        // Opening a uri that cannot be found throws FileNotFoundException to the caller.
        AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
        if (descriptor == null) {
            return -1;
        }
        try {
            // The descriptor itself can report -1 when its length is unknown.
            return descriptor.getLength();
        } finally {
            try {
                descriptor.close();
            } catch (IOException ignored) {
                // Only the length was read.
            }
        }
    }

    public static byte[] getByteArrayForUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        InputStream inputStream = resolver.openInputStream(uri);
        if (inputStream == null) {
            // A null stream is reported as not found rather than left to fail inside the read.
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try {
            return StreamUtil.read(inputStream);
        } catch (IOException e) {
            // Read errors become unchecked, so FileNotFoundException is the only checked exception
            // callers see.
            throw new IllegalStateException("Could not read " + uri, e);
        }
    }
}
