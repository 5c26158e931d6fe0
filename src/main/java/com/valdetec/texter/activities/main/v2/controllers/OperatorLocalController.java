/*
 * Persists and reads Operator rows through the inherited save and list, using its own mapper to
 * convert between cursor rows and Operator objects. Saves are keyed on the id column holding
 * operatorId, and listing filters on account_id, optionally paged. The mapper stores booleans as 1
 * or 0 and dates as epoch milliseconds or null, and it writes account_id only when that value is
 * positive.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Operator;
import com.valdetec.texter.util.DatabaseUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class OperatorLocalController extends AbstractSynchronizedLocalController<Operator> {

    public OperatorLocalController(Context context) {
        super(context);
    }

    /**
     * Keys the save on id = operatorId, not on the local _id that mapRow also reads.
     */
    public int save(Operator operator) {
        return save(operator, "id = ?",
                new String[] { Long.toString(operator.getOperatorId())});
    }

    /**
     * page and perPagedResults are passed unchanged to the inherited paged list, with no sort
     * order.
     */
    public List<Operator> list(int page, int perPagedResults, long accountId) {
        return list("account_id = ? ",
                new String[] { Long.toString(accountId) }, null, page, perPagedResults);
    }

    public List<Operator> list(long accountId) {
        return list("account_id = ? ",
                new String[] { Long.toString(accountId) }, null);
    }

    /**
     * Returns the first operator with this id, or null when none match.
     */
    public Operator get(long id) {
        List<Operator> operators = list("id = ? ",
                new String[] { Long.toString(id) }, null);

        if(CollectionUtils.isNotEmpty(operators))
            return operators.get(0);

        return null;
    }

    @Override
    DataRowMapper.RowMapperSerializer getRowMapper() {
        return operatorMapper;
    }

    @Override
    DatabaseUtil.DbInfo getDbInfo() {
        return Operator.db;
    }

    /**
     * Operators Mapper
     */
    private static final DataRowMapper.RowMapperSerializer<Operator> operatorMapper = new DataRowMapper.RowMapperSerializer<Operator>() {
        // Builds an Operator from the current cursor row, or returns null for a null cursor. Each
        // column is read through a DataRowMapper OrDefault helper with Operator.db and the logical
        // column name. _id is read here, although valuesFromRow never writes it.
        @Override
        public Operator mapRow(Cursor cursor) {

            if (cursor == null) {
                return null;
            }

            Operator operator = new Operator();
            operator._id = DataRowMapper.intOrDefault(cursor, Operator.db, "_id");
            operator.setUsername(DataRowMapper.stringOrDefault(cursor, Operator.db, "u_name"));
            operator.setFirstName(DataRowMapper.stringOrDefault(cursor, Operator.db, "f_name"));
            operator.setLastName(DataRowMapper.stringOrDefault(cursor, Operator.db, "l_name"));
            operator.setDisplayName(DataRowMapper.stringOrDefault(cursor, Operator.db, "d_name"));
            operator.setInitials(DataRowMapper.stringOrDefault(cursor, Operator.db, "initials"));
            operator.setEmail(DataRowMapper.stringOrDefault(cursor, Operator.db, "email"));
            operator.setPhoneNumber(DataRowMapper.stringOrDefault(cursor, Operator.db, "phone_number"));
            operator.setOperatorId(DataRowMapper.longOrDefault(cursor, Operator.db, "id"));
            // has_image, owner, active and deleted are read as booleans, matching the 1/0 integers
            // that valuesFromRow writes.
            operator.setHasImage(DataRowMapper.booleanOrDefault(cursor, Operator.db,  "has_image"));
            // Both date columns are read back as dates from the epoch milliseconds that
            // valuesFromRow stores.
            operator.setLastMessageSent(DataRowMapper.dateOrDefault(cursor, Operator.db,  "last_message_sent_date"));
            operator.setLastPunchedIn(DataRowMapper.dateOrDefault(cursor, Operator.db, "last_punched_in_date"));
            operator.setOwner(DataRowMapper.booleanOrDefault(cursor, Operator.db, "owner"));
            operator.setActive(DataRowMapper.booleanOrDefault(cursor, Operator.db, "active"));
            operator.setDeleted(DataRowMapper.booleanOrDefault(cursor, Operator.db, "deleted"));
            operator.setAccountId(DataRowMapper.longOrDefault(cursor, Operator.db,  "account_id"));

            return operator;
        }

        // Turns an Operator into ContentValues keyed by the physical column names from
        // getDbFieldName. _id is left out, so these values never carry a local row id.
        @Override
        public ContentValues valuesFromRow(Operator operator) {

            final ContentValues values = new ContentValues();

            values.put(Operator.db.getDbFieldName("u_name"), operator.getUsername());
            values.put(Operator.db.getDbFieldName("f_name"), operator.getFirstName());
            values.put(Operator.db.getDbFieldName("l_name"), operator.getLastName());
            values.put(Operator.db.getDbFieldName("d_name"), operator.getDisplayName());
            values.put(Operator.db.getDbFieldName("initials"), operator.getInitials());
            values.put(Operator.db.getDbFieldName("email"), operator.getEmail());
            values.put(Operator.db.getDbFieldName("phone_number"), operator.getPhoneNumber());
            values.put(Operator.db.getDbFieldName("id"), operator.getOperatorId());
            values.put(Operator.db.getDbFieldName("has_image"), operator.isHasImage() ? 1 : 0);
            // A missing date is stored as null; otherwise getTime gives milliseconds since the
            // epoch.
            values.put(Operator.db.getDbFieldName("last_message_sent_date"), operator.getLastMessageSent() != null ? operator.getLastMessageSent().getTime() : null);
            values.put(Operator.db.getDbFieldName("last_punched_in_date"), operator.getLastPunchedIn() != null ? operator.getLastPunchedIn().getTime() : null);
            values.put(Operator.db.getDbFieldName("owner"), operator.isOwner() ? 1 : 0);
            values.put(Operator.db.getDbFieldName("active"), operator.isActive() ? 1 : 0);
            values.put(Operator.db.getDbFieldName("deleted"), operator.isDeleted() ? 1 : 0);
            // An accountId of 0 or less leaves account_id out of the values entirely, so a save
            // with them does not set that column.
            if (operator.getAccountId() > 0)
                values.put(Operator.db.getDbFieldName("account_id"), operator.getAccountId());

            return values;
        }

        // Returns a new Operator on every call.
        @Override
        public Operator dbInfo() {
            return new Operator();
        }
    };
}
