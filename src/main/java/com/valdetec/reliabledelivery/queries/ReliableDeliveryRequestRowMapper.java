/*
 * Turns the current cursor row into a request object. It reads each column by name and converts
 * stored numbers into dates, flags and a byte priority. One shared mapper instance serves every
 * query.
 */
package com.valdetec.reliabledelivery.queries;

import android.database.Cursor;

import com.valdetec.cursors.RowMapper;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;

import java.util.Date;

public class ReliableDeliveryRequestRowMapper implements RowMapper<ReliableDeliveryRequest> {

    public static String[] PROJECTION = ReliableDeliveryRequest.ReliableDeliveryRequestColumns.PROJECTION_ARRAY;
    public static ReliableDeliveryRequestRowMapper instance = null;

    @Override
    public ReliableDeliveryRequest mapRow(Cursor cursor) {
        ReliableDeliveryRequest request = new ReliableDeliveryRequest();

        request.id = cursor.getInt(cursor.getColumnIndex("_id"));
        // The stored priority is narrowed to a byte, so values outside -128..127 wrap; for
        // example, 200 becomes -56.
        request.priority = (byte) cursor.getInt(cursor.getColumnIndex("priority"));
        request.strategy = cursor.getString(cursor.getColumnIndex("strategy"));
        request.payload = cursor.getBlob(cursor.getColumnIndex("payload"));
        // Only a stored 1 counts as retrying; any other value reads as false.
        request.retrying = 1 == cursor.getShort(cursor.getColumnIndex("retrying"));
        request.lastRetry = new Date(cursor.getLong(cursor.getColumnIndex("lastRetry")));
        request.dateCreated = new Date(cursor.getLong(cursor.getColumnIndex("date_created")));

        Long expiryTime = cursor.getLong(cursor.getColumnIndex("expiration_date"));
        // A stored 0 means no expiration and gives null, unlike lastRetry, where 0 becomes a Date
        // at the epoch.
        request.expirationDate = (expiryTime != null && 0 != expiryTime) ? new Date(expiryTime) : null;

        request.successUri = cursor.getString(cursor.getColumnIndex("success_uri"));
        request.failureUri = cursor.getString(cursor.getColumnIndex("failure_uri"));

        return request;
    }

    public static ReliableDeliveryRequestRowMapper getInstance() {
        if(instance == null){
            instance = new ReliableDeliveryRequestRowMapper();
        }
        return instance;
    }
}
