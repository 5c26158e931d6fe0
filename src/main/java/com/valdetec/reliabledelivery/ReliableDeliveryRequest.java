package com.valdetec.reliabledelivery;

import android.net.Uri;
import android.provider.BaseColumns;

import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.SerializingUtil;
import com.valdetec.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class ReliableDeliveryRequest implements BaseColumns, Serializable {

    private static final long serialVersionUID = 267025167933942609L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ReliableDeliveryRequest.class);

    public int id;

    /**
     * This is the name of the feature that implemented {@link ReliableDeliverySenderFeatureBase}
     */
    public String strategy;

    /**
     * This is the serialized/json/etc of the data to send.
     */
    public byte[] payload;

    /**
     * We have successfully retried this and its in progress.
     */
    public boolean retrying;

    /**
     * The last time we tried to send it
     */
    public Date lastRetry;

    /**
     * This is when the creation date of the entry was made
     */
    public Date dateCreated;

    public Date expirationDate;

    /**
     * Normal Android URI payload to send events to when its complete
     */
    public String successUri = "";

    /**
     * Normal Android URI payload to send events to when it has failed
     */
    public String failureUri = "";

    public byte priority = ReliableDeliveryPriority.NORMAL;

    /**
     * Default constructor
     */
    public ReliableDeliveryRequest() {
        setLastRetry(null);
        setDateCreated(new Date());
    }

    public ReliableDeliveryRequest(String strategy, Serializable payloadToSend, int priority) throws IOException {
        this(strategy, payloadToSend);
        this.priority = (byte) priority;
    }

    /**
     * Constructor to create a reliableDeliveryRequest
     *
     * @param strategy         The strategy used to retrial the request.
     * @param payloadToSend    Payload to be sent
     */
    public ReliableDeliveryRequest(String strategy, Serializable payloadToSend) throws IOException {
        this();

        this.strategy = strategy;

        if (payloadToSend != null) {
            try {
                this.payload = SerializingUtil.serialize(payloadToSend);
            } catch (Exception e) {
                LOGGER.error("Exception serializing payload: " + e);
                throw new IOException(e);
            }
        }
    }

    public ReliableDeliveryRequest(ReliableDeliveryRequest reliableDeliveryRequest) {
        this();

        if (reliableDeliveryRequest == null) {
            return;
        }

        this.id = reliableDeliveryRequest.id;

        this.setStrategy(reliableDeliveryRequest.getStrategy());
        this.setFailureUri(reliableDeliveryRequest.getFailureUri());
        this.setSuccessUri(reliableDeliveryRequest.getSuccessUri());
        this.setPriority(reliableDeliveryRequest.getPriority());
        this.setExpirationDate(reliableDeliveryRequest.getExpirationDate());
        this.setPayload(reliableDeliveryRequest.getPayload());
        this.setDateCreated(reliableDeliveryRequest.getDateCreated());
        this.setRetrying(reliableDeliveryRequest.getRetrying());
        this.setLastRetry(reliableDeliveryRequest.getLastRetry());
    }

    public static ReliableDeliveryRequest clone(ReliableDeliveryRequest other) {
        if (other == null) {
            return other;
        }

        ReliableDeliveryRequest clone = new ReliableDeliveryRequest();
        clone.setPriority(other.getPriority());
        clone.setDateCreated(other.getDateCreated());
        clone.setExpirationDate(other.getExpirationDate());
        clone.setStrategy(other.getStrategy());
        clone.setFailureUri(other.getFailureUri());
        clone.setSuccessUri(other.getSuccessUri());
        clone.setLastRetry(other.getLastRetry());
        clone.setRetrying(other.getRetrying());
        clone.setPayload(other.getPayload());

        return clone;
    }

    public boolean isExpired() {
        if (expirationDate == null) {
            return false;
        }

        return FutureDateUtil.isExpired(expirationDate);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("(ReliableDeliveryRequest:{")
                .append(String.format("id:%s, ", id))
                .append(String.format("priority:%s, ", priority))
                .append(String.format("strategy:%s, ", strategy))
                .append(String.format("retrying:%s, ", retrying))
                .append(String.format("lastRetry:%s, ", lastRetry))
                .append(String.format("dateCreate:%s, ", dateCreated))
                .append(String.format("expirationDate:%s, ", expirationDate))
                .append(String.format("successUri:%s, ", successUri))
                .append(String.format("failureUri:%s, ", failureUri))
                .append("})");

        return builder.toString();
    }

    /**
     * Not include _id because we simply want to compare request key
     *
     * @param obj object to compare
     * @return TRUE or FALSE
     */
    public boolean equals(ReliableDeliveryRequest obj) {
        if (!StringUtil.equals(strategy, obj.strategy)) {
            return false;
        }

        if (dateCreated == null ? obj.dateCreated != null : !dateCreated.equals(obj.dateCreated)) {
            return false;
        }

        if (expirationDate == null ? obj.expirationDate != null : !expirationDate.equals(obj.expirationDate)) {
            return false;
        }

        if (!Arrays.equals(payload, obj.payload)) {
            return false;
        }

        return true;
    }

    /**
     * Get the strategy
     *
     * @return The name of the feature that implemented {@link ReliableDeliverySenderFeatureBase}
     */
    public String getStrategy() {
        return strategy;
    }

    /**
     * Set the strategy
     *
     * @param strategy The name of the feature that implemented {@link ReliableDeliverySenderFeatureBase}
     */
    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    /**
     * Get the payload
     *
     * @return The serialized/packed data
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Set the payload
     *
     * @param payload The serialized/packed data to set
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Get the retrying
     *
     * @return is its retrying
     */
    public boolean getRetrying() {
        return retrying;
    }

    /**
     * Set the retrying
     *
     * @param retrying the retrying value
     */
    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    /**
     * Get the lastRetry
     *
     * @return The last time we retried this
     */
    public Date getLastRetry() {
        return lastRetry;
    }

    /**
     * Set the lastRetry
     *
     * @param lastRetry The last time we need to retrying
     */
    public void setLastRetry(Date lastRetry) {
        this.lastRetry = lastRetry;
    }

    /**
     * Get the dateCreated
     *
     * @return The date when we created the request
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Set the dateCreated
     *
     * @param dateCreated the dateCreated to set
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Getter will get whatever success uri was set or saved
     */
    public String getSuccessUri() {
        return successUri;
    }

    /**
     * This is the uri you wish to send events when its delivered; null becomes an empty string
     */
    public void setSuccessUri(String successUri) {
        this.successUri = (successUri == null ? "" : successUri);
    }

    /**
     * This is the URI to get notified when delivery fails
     */
    public String getFailureUri() {
        return failureUri;
    }

    /**
     * This is the location to send failures to; null becomes an empty string
     */
    public void setFailureUri(String failureUri) {
        this.failureUri = (failureUri == null ? "" : failureUri);
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Reliable table column
     */
    public static class ReliableDeliveryRequestColumns implements BaseColumns {

        public static final String TABLE = "reliable_delivery_request";
        public static final String STRATEGY = "strategy";
        public static final String PAYLOAD = "payload";
        public static final String RETRYING = "retrying";
        public static final String LAST_RETRY = "lastRetry";
        public static final String DATE_CREATED = "date_created";
        public static final String EXPIRATION_DATE = "expiration_date";
        public static final String PRIORITY = "priority";
        public static final String TYPE = "type";

        public static final String SUCCESS_URI = "success_uri";
        public static final String FAILURE_URI = "failure_uri";

        // Content Provider constants
        /**
         * The content:// content type URI for a list of ReliableDeliveryRequest
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zipgroups.reliable_payload";
        public static final String AUTHORITY = ReliableDeliveryCustomizer.getAuthority();
        /**
         * The base URI for the reliable delivery requests
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" +
                ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE);
        /**
         * The base URI for the count of requests in the payload table
         */
        public static final Uri COUNT_URI = Uri.parse("content://" + AUTHORITY + "/" +
                ReliableDeliveryRequest.ReliableDeliveryRequestColumns.TABLE + "/count");

        public static final Map<String, String> PROJECTION_MAP = getProjectionMap();
        public static final String[] PROJECTION_ARRAY = PROJECTION_MAP.values().toArray(new String[PROJECTION_MAP.values().size()]);

        private ReliableDeliveryRequestColumns() {
        }

        private static Map<String, String> getProjectionMap() {
            Map<String, String> projectionMap = new LinkedHashMap<String, String>();
            projectionMap.put(ReliableDeliveryRequestColumns._ID, ReliableDeliveryRequestColumns._ID);
            projectionMap.put(ReliableDeliveryRequestColumns.PRIORITY, ReliableDeliveryRequestColumns.PRIORITY);
            projectionMap.put(ReliableDeliveryRequestColumns.STRATEGY, ReliableDeliveryRequestColumns.STRATEGY);
            projectionMap.put(ReliableDeliveryRequestColumns.PAYLOAD, ReliableDeliveryRequestColumns.PAYLOAD);
            projectionMap.put(ReliableDeliveryRequestColumns.RETRYING, ReliableDeliveryRequestColumns.RETRYING);
            projectionMap.put(ReliableDeliveryRequestColumns.LAST_RETRY, ReliableDeliveryRequestColumns.LAST_RETRY);
            projectionMap.put(ReliableDeliveryRequestColumns.DATE_CREATED, ReliableDeliveryRequestColumns.DATE_CREATED);
            projectionMap.put(ReliableDeliveryRequestColumns.EXPIRATION_DATE, ReliableDeliveryRequestColumns.EXPIRATION_DATE);
            projectionMap.put(ReliableDeliveryRequestColumns.SUCCESS_URI, ReliableDeliveryRequestColumns.SUCCESS_URI);
            projectionMap.put(ReliableDeliveryRequestColumns.FAILURE_URI, ReliableDeliveryRequestColumns.FAILURE_URI);
            projectionMap.put(ReliableDeliveryRequestColumns.TYPE, ReliableDeliveryRequestColumns.TYPE);

            return projectionMap;
        }
    }
}
