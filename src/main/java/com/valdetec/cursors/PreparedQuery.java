package com.valdetec.cursors;

/**
 *
 * The prepared query is a request-object that bundles the cursor provider and the row mapper into a single interface.
 *
 */
public interface PreparedQuery<T> {

    /**
     * A null provider makes CursorUtil's queryForRow and queryForList return null.
     */
    CursorProvider getCursorProvider();

    RowMapper<T> getRowMapper();
}
