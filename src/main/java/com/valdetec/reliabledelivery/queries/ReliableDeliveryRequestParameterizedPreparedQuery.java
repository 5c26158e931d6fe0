/*
 * Reads and writes delivery request rows through a ContentResolver. Reads get cursors from the
 * cursor provider and turn them into request objects with the shared row mapper. Writes build
 * ContentValues and call insert, update or delete on the same content URI. Insert, update and
 * delete are static synchronized, so within one process they run one at a time on the class lock.
 */
package com.valdetec.reliabledelivery.queries;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedPreparedQuery;
import com.valdetec.cursors.ParameterizedPreparedQueryImpl;
import com.valdetec.cursors.RowMapper;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;
import com.valdetec.util.StringUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReliableDeliveryRequestParameterizedPreparedQuery extends ParameterizedPreparedQueryImpl<ReliableDeliveryRequest> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryRequestParameterizedPreparedQuery.class);

    private static ReliableDeliveryRequestParameterizedPreparedQuery instance = null;

    public ReliableDeliveryRequestParameterizedPreparedQuery() {
        // Wires the shared default-sorted provider and the shared mapper into the base query
        // implementation.
        super(ReliableDeliveryRequestParameterizedCursorProvider.getInstance(), ReliableDeliveryRequestRowMapper.getInstance());
    }

    public static List<ReliableDeliveryRequest> listAll(ContentResolver contentResolver) {
        final Cursor cursor = ReliableDeliveryRequestParameterizedCursorProvider.getInstance().getCursorAll(contentResolver);
        final RowMapper<ReliableDeliveryRequest> rowMapper = ReliableDeliveryRequestRowMapper.getInstance();
        return CursorUtil.mapList(cursor, rowMapper);
    }

    public static ReliableDeliveryRequest getById(ContentResolver contentResolver, int id) {
        Cursor cursor = ReliableDeliveryRequestParameterizedCursorProvider.getInstance().getCursorById(contentResolver, id);
        RowMapper<ReliableDeliveryRequest> rowMapper = ReliableDeliveryRequestRowMapper.getInstance();
        return CursorUtil.mapRow(cursor, rowMapper);
    }

    public static ReliableDeliveryRequest getEarliestRetryable(ContentResolver contentResolver) {
        Cursor cursor = ReliableDeliveryRequestParameterizedCursorProvider.getCursorByRetryable(contentResolver);
        RowMapper<ReliableDeliveryRequest> rowMapper = ReliableDeliveryRequestRowMapper.getInstance();
        // The provider sorts by priority with LIMIT 1, so this maps at most one row, taken across
        // all strategies.
        return CursorUtil.mapRow(cursor, rowMapper);
    }

    public static ReliableDeliveryRequest getEarliestRetryable(ContentResolver contentResolver, String strategy) {
        Cursor cursor = ReliableDeliveryRequestParameterizedCursorProvider.getCursorByRetryable(contentResolver, strategy);
        RowMapper<ReliableDeliveryRequest> rowMapper = ReliableDeliveryRequestRowMapper.getInstance();
        // The strategy is used as a LIKE pattern, so "%" or "_" inside it act as wildcards.
        return CursorUtil.mapRow(cursor, rowMapper);
    }

    public static synchronized boolean insert(ContentResolver resolver, ReliableDeliveryRequest request) {

        // An empty strategy or a missing dateCreated makes this throw before the try below, so
        // that exception reaches the caller instead of being logged.
        ContentValues values = getContentValuesForInsert(request);

        if (values == null) {
            return false;
        }

        Uri uri = null;
        try{
            uri = resolver.insert(ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_URI, values);
        }catch(Exception e) {
            // Provider failures are logged and swallowed; uri stays null and the method returns
            // false.
            LOGGER.error("Exception during insert?" + e);
        }

        return uri != null;
    }

    public static ContentValues getContentValuesForInsert(ReliableDeliveryRequest request) {

        ContentValues values = new ContentValues();

        if (StringUtil.isNullOrEmpty(request.strategy)) {
            throw new NullPointerException("strategy");
        }
        values.put("strategy", request.strategy);

        values.put("payload", request.payload);

        values.put("retrying", request.retrying);

        // A missing lastRetry is stamped with the current time, so for a request inserted with
        // retrying set, the retry query's 90-second wait counts from insertion.
        values.put("lastRetry", request.lastRetry == null ?
                System.currentTimeMillis() :
                request.lastRetry.getTime());

        values.put("date_created", request.dateCreated.getTime());

        // No expiration is written as NULL, and the row mapper treats a 0 read back as no
        // expiration.
        values.put("expiration_date", request.expirationDate == null ?
                null :
                request.expirationDate.getTime());

        values.put("success_uri", request.successUri);
        values.put("failure_uri", request.failureUri);
        values.put("priority", request.priority);

        return values;
    }

    /**
     * Returns the provider's count of deleted rows, which is 0 if no row has that id.
     */
    public static synchronized int deleteById(Context context, long id) {

        return context.getContentResolver().delete(
                ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_URI,
                ReliableDeliveryRequestParameterizedCursorProvider.SELECTION_BY_ID,
                new String[]{String.valueOf(id)});
    }

    public static synchronized boolean update(ContentResolver contentResolver, ReliableDeliveryRequest request) {

        // Stays 0 if the provider throws, so a failed update returns false just like an update
        // that matched no row.
        int rowsUpdated = 0;

        String[] selectionArgs = new String[]{
                String.valueOf(request.id)
        };

        ContentValues values = getContentValuesForUpdate(request);

        if(values == null){
            return false;
        }

        try {
            rowsUpdated = contentResolver.update(
                    ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_URI,
                    values,
                    "_id=?",
                    selectionArgs);
        } catch (Exception e) {
            LOGGER.error("Error occurred while saving reliable delivery request" + e);
        }

        return rowsUpdated != 0;
    }

    /**
     * Only the retry state is written; strategy, payload, priority and dates keep their inserted
     * values. A negative id is rejected with null, so update returns false without calling the
     * provider.
     */
    private static ContentValues getContentValuesForUpdate(ReliableDeliveryRequest request) {

        ContentValues values = new ContentValues();

        if (request == null) {
            LOGGER.error("Unable to insert a null reliable delivery request");
            return null;
        }

        if (request.id < 0) {
            LOGGER.error("Invalid id");
            return null;
        }

        values.put("retrying", request.retrying);
        // Unlike insert, a missing lastRetry is stored as 0, which is older than any cutoff, so
        // the row matches the retry query at once.
        values.put("lastRetry", request.lastRetry == null ? 0 : request.getLastRetry().getTime());

        return values;
    }

    public static ParameterizedPreparedQuery<ReliableDeliveryRequest> getInstance() {
        if(instance == null){
            instance = new ReliableDeliveryRequestParameterizedPreparedQuery();
        }
        return instance;
    }

    public static int getCount(ContentResolver contentResolver) throws Exception{
        // Only count requests created within the last five hours.
        long expire_time = System.currentTimeMillis() - (TimeUnit.SECONDS.toMillis(5) * 3600);

        // Only _id is projected because only the row count is needed.
        Cursor cursor = contentResolver.query(
                ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_URI,
                new String[]{"_id"},
                String.format("%s > ?", "date_created"),
                new String[]{String.valueOf(expire_time)}, null);

        try{
            // The cursor is closed even if counting throws.
            return CursorUtil.getCount(cursor);
        } finally{
            cursor.close();
        }
    }
}
