/*
 * Reads, saves and deletes scheduled messages keyed by taskId, and lists them either all at once
 * or per fingerprint. It extends AbstractLocalController rather than the synchronized base the
 * other controllers use. getScheduledMessage queries the resolver directly and maps the cursor
 * with CursorUtil.mapRow.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.Context;
import android.database.Cursor;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.util.DatabaseUtil;
import com.valdetec.util.StringUtil;

import java.util.Calendar;
import java.util.List;

public class ScheduledMessageLocalController extends AbstractLocalController<ScheduledMessage> {

    public ScheduledMessageLocalController(Context context) {
        super(context);
    }

    @Override
    DataRowMapper.RowMapperSerializer<ScheduledMessage> getRowMapper() {
        return DataRowMapper.scheduledMessageMapper;
    }

    @Override
    DatabaseUtil.DbInfo getDbInfo() {
        return ScheduledMessage.db;
    }

    /**
     * A null or empty taskId returns null at once, without a query; the null projection asks for
     * all columns.
     */
    public ScheduledMessage getScheduledMessage(String taskId) {
        if (StringUtil.isNullOrEmpty(taskId)) {
            return null;
        }

        String whereClause = getDbInfo().getDbFieldName("taskId") + " = ? ";

        Cursor cursor = getContext().getContentResolver().query(
                DataProvider.UriForTable(ScheduledMessage.db.getDbTableName()),
                null,
                whereClause,
                new String[] {taskId},
                null);

        return CursorUtil.mapRow(cursor, getRowMapper());
    }

    /**
     * Returns only messages whose scheduledTime is at or after the current moment: with now =
     * 5000, a row at 5000 is kept and one at 4999 is dropped. A null or empty fingerprint returns
     * null rather than an empty list.
     */
    public List<ScheduledMessage> getScheduledMessageByFingerprint(String fingerprint) {
        if (StringUtil.isNullOrEmpty(fingerprint)) {
            return null;
        }

        // The current time is written into the clause as a literal, so it is fixed at the moment
        // the clause is built.
        String whereClause = getDbInfo().getDbFieldName("fingerprint") + " = ? AND " + getDbInfo().getDbFieldName("scheduledTime") + ">=" + Calendar.getInstance().getTimeInMillis();

        List<ScheduledMessage> scheduledMessages = this.list(
                whereClause,
                new String[] {fingerprint},
                null);

        return scheduledMessages;
    }

    public List<ScheduledMessage> getAllScheduledMessages() {
        List<ScheduledMessage> scheduledMessages = list(null, null, null);
        return scheduledMessages;
    }

    /**
     * Keys the save on the taskId column with the message's own taskId.
     */
    public int save(ScheduledMessage scheduledMessage) {
        return save(scheduledMessage, "taskId = ?", new String[]{scheduledMessage.taskId});
    }

    public List<ScheduledMessage> list() {
        return list(null, null, null);
    }

    /**
     * Returns the number of rows deleted for this taskId, which is 0 when none match.
     */
    public int deleteScheduledMessage(String taskId) {
        return getContext().getContentResolver().delete(
                DataProvider.UriForTable(ScheduledMessage.db.getDbTableName()),
                "taskId = ? ",
                new String[]{taskId});
    }

}
