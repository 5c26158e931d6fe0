package com.valdetec.cursors;

import android.content.ContentResolver;
import android.database.Cursor;

/**
 *
 * A cursor provider.
 *
 * This interface should be implemented by some classes that want to lazy load cursors by passing an instance of this interface somewhere else in the app
 *
 */
public interface CursorProvider {

    /**
     * Returns null or an open cursor. CursorUtil closes cursors it maps.
     */
    Cursor getCursor(ContentResolver resolver);

}
