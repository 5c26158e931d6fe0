/*
 * Pairs a parameterized cursor provider with the mapper for its rows.
 */
package com.valdetec.cursors;

public interface ParameterizedPreparedQuery<T> {

    ParameterizedCursorProvider getCursorProvider();

    RowMapper<T> getRowMapper();
}
