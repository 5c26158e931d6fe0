package com.valdetec.cursors;

/**
 *
 * The prepared query is a request-object that bundles the cursor provider and the row mapper into a single interface.
 *
 */
public class ParameterizedPreparedQueryImpl<T> implements ParameterizedPreparedQuery<T> {

    protected ParameterizedCursorProvider cursorProvider;
    protected RowMapper<T> rowMapper;

    /**
     * Neither argument is checked. CursorUtil's parameterized mapRow and mapList call both without
     * null checks.
     */
    public ParameterizedPreparedQueryImpl(ParameterizedCursorProvider cursorProvider, RowMapper<T> rowMapper) {
        this.cursorProvider = cursorProvider;
        this.rowMapper = rowMapper;
    }

    @Override
    public ParameterizedCursorProvider getCursorProvider() {
        return cursorProvider;
    }

    @Override
    public RowMapper<T> getRowMapper() {
        return rowMapper;
    }
}
