/*
 * Stores and reads app accounts in the account table through the locked base controller. A static
 * mapper converts between Account objects and the table's columns. On top of it sit queries for
 * the single active account, deletes by active flag or user id, an upsert keyed on user id, and
 * plain or paged listing.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.util.DatabaseUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class AccountLocalController extends AbstractSynchronizedLocalController<Account> {

    /**
     * Shared, stateless mapper. Column names are looked up through Account.db, so the strings here
     * are keys into that table info.
     */
    private static final DataRowMapper.RowMapperSerializer<Account> ACCOUNT_MAPPER = new DataRowMapper.RowMapperSerializer<Account>() {
        @Override
        public Account mapRow(Cursor row) {
            if (row == null) return null;
            Account account = new Account();
            account.setId(DataRowMapper.intOrDefault(row, Account.db, "_id"));
            account.setOperatorId(DataRowMapper.longOrDefault(row, Account.db, "operator_id"));
            account.setUserId(DataRowMapper.longOrDefault(row, Account.db, "user_id"));
            account.setDisplayName(DataRowMapper.stringOrDefault(row, Account.db, "d_name"));
            account.setPhoneNumber(DataRowMapper.stringOrDefault(row, Account.db, "phone_number"));
            account.setRegionCode(DataRowMapper.stringOrDefault(row, Account.db, "region_code"));
            account.setSessionKey(DataRowMapper.stringOrDefault(row, Account.db, "session_key"));
            account.setAuth0Token(DataRowMapper.stringOrDefault(row, Account.db, "auth0_token"));
            account.setRefreshToken(DataRowMapper.stringOrDefault(row, Account.db, "refresh_token"));

            account.setDefaultLine(DataRowMapper.longOrDefault(row, Account.db, "default_line"));
            // Flags are stored as integers and read back as booleans; they are written as 1 or 0
            // in valuesFromRow below.
            account.setActive(DataRowMapper.booleanOrDefault(row, Account.db, "active"));
            account.setmmsEnabled(DataRowMapper.booleanOrDefault(row, Account.db, "mms_endabled"));
            account.setOperatorEnabled(DataRowMapper.booleanOrDefault(row, Account.db, "operator_enabled"));
            // The type is stored as its integer value and rebuilt with Account.Type.fromValue, so
            // the two must stay in step.
            account.setType(Account.Type.fromValue(DataRowMapper.intOrDefault(row, Account.db, "type")));

            account.setDeviceId(DataRowMapper.longOrDefault(row, Account.db, "device_id"));
            account.setApiBaseUrl(DataRowMapper.stringOrDefault(row, Account.db, "api_base_url"));
            account.setPortalBaseUrl(DataRowMapper.stringOrDefault(row, Account.db, "portal_base_url"));
            return account;
        }

        @Override
        public ContentValues valuesFromRow(Account account) {
            // _id is not written, so the provider assigns it on insert and an update leaves it
            // unchanged.
            ContentValues cv = new ContentValues();
            cv.put(Account.db.getDbFieldName("operator_id"), account.getOperatorId());
            cv.put(Account.db.getDbFieldName("user_id"), account.getUserId());
            cv.put(Account.db.getDbFieldName("d_name"), account.getDisplayName());
            cv.put(Account.db.getDbFieldName("phone_number"), account.getPhoneNumber());
            cv.put(Account.db.getDbFieldName("region_code"), account.getRegionCode());
            cv.put(Account.db.getDbFieldName("session_key"), account.getSessionKey());
            cv.put(Account.db.getDbFieldName("auth0_token"), account.getAuth0Token());
            cv.put(Account.db.getDbFieldName("refresh_token"), account.getRefreshToken());
            cv.put(Account.db.getDbFieldName("default_line"), account.getDefaultLine());
            cv.put(Account.db.getDbFieldName("active"), account.isActive() ? 1 : 0);
            cv.put(Account.db.getDbFieldName("mms_endabled"), account.ismmsEnabled() ? 1 : 0);
            cv.put(Account.db.getDbFieldName("operator_enabled"), account.isOperatorEnabled() ? 1 : 0);
            // Requires a non-null type; getType().getValue() is called unconditionally.
            cv.put(Account.db.getDbFieldName("type"), account.getType().getValue());
            cv.put(Account.db.getDbFieldName("device_id"), account.getDeviceId());
            cv.put(Account.db.getDbFieldName("api_base_url"), account.getApiBaseUrl());
            cv.put(Account.db.getDbFieldName("portal_base_url"), account.getPortalBaseUrl());

            return cv;
        }

        @Override
        public Account dbInfo() {
            return new Account();
        }
    };

    public AccountLocalController(Context context) {
        super(context);
    }

    /**
     * Returns null when no row has active = 1. Throws IllegalStateException when two or more do,
     * so callers can rely on at most one active account.
     */
    public Account getActiveAccount() {
        final List<Account> accounts = list("active = 1", null, null);
        if (CollectionUtils.isEmpty(accounts))
            return null;
        if (accounts.size() != 1)
            throw new IllegalStateException("There should be only one active account at a time. Returned account: " + accounts.size());
        return accounts.get(0);
    }

    public int deleteActiveAccounts() {
        // Uses the column name from the table info; deletes all active rows and returns how many
        // were removed.
        return delete(getDbInfo().getDbFieldName("active") + " = 1 ", null);
    }

    public int deleteAccount(Account account) {
        return delete("user_id = ? ", new String[]{Long.toString(account.getUserId())});
    }

    public int save(Account account) {
        // Upsert keyed on user id: an existing row with the same user_id is overwritten, otherwise
        // a new row is inserted.
        return save(account, "user_id = ? ", new String[]{String.valueOf(account.getUserId())});
    }

    @Override
    DataRowMapper.RowMapperSerializer getRowMapper() {
        return ACCOUNT_MAPPER;
    }

    @Override
    DatabaseUtil.DbInfo getDbInfo() {
        return Account.db;
    }

    /**
     * Sorted by _id because no sort order is given; offset 10 and limit 5 give rows 11 to 15.
     */
    public List<Account> list(int offset, int limit) {
        return list(null, null, null, offset, limit);
    }

    public List<Account> list() {
        return list(null, null, null);
    }
}
