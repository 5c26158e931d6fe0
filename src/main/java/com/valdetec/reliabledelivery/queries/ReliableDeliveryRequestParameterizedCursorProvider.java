/*
 * Builds content-provider cursors over stored delivery requests: all rows, one row by _id, or the
 * single next request that is due for retry. Instance methods pass a selection and its arguments
 * to the base class getCursor. The static retry queries go through a second provider whose sort
 * order keeps only one row. Both shared providers are created on first use and then reused.
 */
package com.valdetec.reliabledelivery.queries;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.cursors.ParameterizedCursorProviderBase;
import com.valdetec.reliabledelivery.ReliableDeliveryRequest;

public class ReliableDeliveryRequestParameterizedCursorProvider extends ParameterizedCursorProviderBase {

    public static String[] PROJECTION = ReliableDeliveryRequest.ReliableDeliveryRequestColumns.PROJECTION_ARRAY;
    public static Uri URI = ReliableDeliveryRequest.ReliableDeliveryRequestColumns.CONTENT_URI;

    public static final String SELECTION_BY_ID = CursorUtil.getSelection("_id");
    /**
     * There are three placeholders, in order: the strategy pattern, the current time, and a cutoff
     * 90 seconds earlier. A row matches if it is not retrying and its last retry is in the past,
     * or if its last retry is older than the cutoff whatever its retrying flag.
     */
    public static final String SELECTION_BY_RETRYABLE = "strategy LIKE ? AND ((retrying=0 AND lastRetry<?) OR lastRetry<?)";

    public static final String DEFAULT_SORT_ORDER = "_id DESC";
    /**
     * The LIMIT is carried inside the ORDER BY clause, so the query returns at most one row: the
     * lowest priority value, with the highest _id breaking ties.
     */
    public static final String SORT_ORDER_BY_PRIORITY = "priority ASC, _id DESC LIMIT 1";

    private volatile static ReliableDeliveryRequestParameterizedCursorProvider INSTANCE = null;
    private volatile static ReliableDeliveryRequestParameterizedCursorProvider prioritySortedCursorProvider = null;

    public ReliableDeliveryRequestParameterizedCursorProvider() {
        super(URI, PROJECTION, DEFAULT_SORT_ORDER);
    }

    public ReliableDeliveryRequestParameterizedCursorProvider(String sortOrder) {
        super(URI, PROJECTION, sortOrder);
    }

    public ReliableDeliveryRequestParameterizedCursorProvider(String[] projection) {
        super(URI, projection, DEFAULT_SORT_ORDER);
    }

    public Cursor getCursorAll(ContentResolver contentResolver) {
        return getCursor(contentResolver, null);
    }

    public Cursor getCursorById(ContentResolver contentResolver, int id) {
        return getCursor(contentResolver,SELECTION_BY_ID, String.valueOf(id));
    }

    public static Cursor getCursorByRetryable(ContentResolver contentResolver) {
        // "%" makes the LIKE match any strategy.
        return getCursorByRetryable(contentResolver, "%");
    }

    public static Cursor getCursorByRetryable(ContentResolver contentResolver, String strategy) {

        long nowTime = System.currentTimeMillis();
        // Example: at now=1,000,000 the cutoff is 910,000, so a retrying row last tried at 950,000
        // is skipped until the time passes 1,040,000.
        long retryBefore = System.currentTimeMillis() - 90000;

        return getCursorProviderSortedByPriority().getCursor(
                contentResolver,
                SELECTION_BY_RETRYABLE,
                strategy,
                String.valueOf(nowTime),
                String.valueOf(retryBefore));
    }

    private static ReliableDeliveryRequestParameterizedCursorProvider getCursorProviderSortedByPriority() {

        if(prioritySortedCursorProvider == null) {
            prioritySortedCursorProvider = new ReliableDeliveryRequestParameterizedCursorProvider(SORT_ORDER_BY_PRIORITY);
        }

        return prioritySortedCursorProvider;
    }

    public static ReliableDeliveryRequestParameterizedCursorProvider getInstance() {
        if(INSTANCE == null){
            INSTANCE = new ReliableDeliveryRequestParameterizedCursorProvider();
        }
        return INSTANCE;
    }
}
