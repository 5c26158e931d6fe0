/*
 * Looks up the locally stored User for a session key through the app's content provider. It
 * supplies the User row mapper and table info that the AbstractLocalController base works with.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.User;
import com.valdetec.texter.util.DatabaseUtil;
import com.valdetec.util.StringUtil;

public class UserLocalController extends AbstractLocalController<User> {

    public UserLocalController(Context context) {
        super(context);
    }

    /**
     * Returns null without querying when the key is null or empty. Otherwise it queries the User
     * table on the session_key column, passing the key as a bound selection argument, and lets
     * CursorUtil map the cursor to a User.
     */
    public User getUser(String sessionKey) {
        if (StringUtil.isNullOrEmpty(sessionKey))
            return null;
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor cursor = contentResolver.query(DataProvider.UriForTable(User.db.getDbTableName()),
                null,
                getDbInfo().getDbFieldName("session_key") + " = ? ",
                new String[]{sessionKey},
                null
        );
        return CursorUtil.mapRow(cursor, getRowMapper());
    }

    @Override
    DataRowMapper.RowMapperSerializer<User> getRowMapper() {
        return DataRowMapper.userMapper;
    }

    @Override
    DatabaseUtil.DbInfo getDbInfo() {
        return User.db;
    }
}
