/*
 * Creates a cursor on demand from a selection and arguments given per call.
 */
package com.valdetec.cursors;

import android.content.ContentResolver;
import android.database.Cursor;

public interface ParameterizedCursorProvider {

    Cursor getCursor(ContentResolver resolver, String selection, String... selectionArgs);

}
