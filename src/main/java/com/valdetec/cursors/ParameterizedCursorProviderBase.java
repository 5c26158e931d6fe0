/*
 * Cursor provider with a fixed URI and projection whose selection and arguments come from each
 * call. The sort order is optional; the two-argument constructor leaves it null.
 */
package com.valdetec.cursors;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterizedCursorProviderBase implements ParameterizedCursorProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParameterizedCursorProviderBase.class);

    Uri uri;
    String[] projection;
    String sortOrder;

    public ParameterizedCursorProviderBase(Uri uri, String[] projection) {
        this.uri = uri;
        this.projection = projection;
    }

    public ParameterizedCursorProviderBase(Uri uri, String[] projection, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor getCursor(ContentResolver resolver, String selection, String... selectionArgs) {
        // Any exception from the query is logged and turned into null. The CursorUtil mapping
        // methods treat that null as an empty result.
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception ex) {
            LOGGER.error("Exception! " + ex);
            return null;
        }
    }
}
