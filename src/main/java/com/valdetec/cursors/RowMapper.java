package com.valdetec.cursors;

import android.database.Cursor;

/**
 * Turns the cursor's current row into one object; mapList drops null results.
 */
public interface RowMapper<T> {

    T mapRow(Cursor cursor);

}
