/*
 * Wraps one conversation row, either a sent or received Message or a ScheduledMessage, together
 * with a row type, an optional translation, operator details and the day of the year of its date.
 * The constructors fix the row type and the day. equals and hashCode define the identity and
 * content comparisons that MessageDiffCallback uses.
 */
package com.valdetec.texter.activities.main.v2.adapters;

import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.ScheduledMessage;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import valdetec.mobile.translator.TranslatedMessage;

public class MessageHolder implements Serializable {

    public static final int OUTBOUND = 1;
    public static final int INBOUND = 2;
    public static final int SCHEDULED = 3;

    /**
     * One of OUTBOUND, INBOUND or SCHEDULED, set only by the constructors.
     */
    public int type;
    public Message message;
    public TranslatedMessage translatedMessage;
    public ScheduledMessage scheduledMessage;

    public String operatorName, operatorUsername;

    /**
     * Day of year (1 to 366) in the device's default time zone, so dates from different years can
     * share a value.
     */
    private int dayOfYear;

    public MessageHolder(Message message) {
        this.message = message;
        // Only a message type of "MO", in any letter case, counts as inbound. Any other value,
        // including null, is outbound.
        if ( "MO".equalsIgnoreCase(message.type) ) {
            type = INBOUND;
        } else {
            type = OUTBOUND;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(message.date);
        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
    }

    public MessageHolder(ScheduledMessage scheduledMessage) {
        this.scheduledMessage = scheduledMessage;
        type = SCHEDULED;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(scheduledMessage.scheduledTime);
        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MessageHolder)) {
            return false;
        }
        MessageHolder messageHolder = (MessageHolder) o;
        // A message row never equals a scheduled-only row.
        if(this.message == null && messageHolder.message != null) {
            return false;
        }
        if(this.message != null && messageHolder.message == null) {
            return false;
        }
        if(this.message == null && messageHolder.message == null && this.scheduledMessage != null && messageHolder.scheduledMessage != null) {
            return this.scheduledMessage.equals(messageHolder.scheduledMessage);
        }
        // Compares the message field by field plus the operator fields, so a change to any of
        // them, such as read or body, makes two holders unequal.
        return new EqualsBuilder()
                .append(message.id, messageHolder.message.id)
                .append(message.uuid, messageHolder.message.uuid)
                .append(message.externalId, messageHolder.message.externalId)
                .append(message.type, messageHolder.message.type)
                .append(message.read, messageHolder.message.read)
                .append(message.deleted, messageHolder.message.deleted)
                .append(message.address, messageHolder.message.address)
                .append(message.fingerprint, messageHolder.message.fingerprint)
                .append(message.date, messageHolder.message.date)
                .append(message.statusCode, messageHolder.message.statusCode)
                .append(message.transmissionState, messageHolder.message.transmissionState)
                .append(message.body, messageHolder.message.body)
                .append(operatorName, messageHolder.operatorName)
                .append(operatorUsername, messageHolder.operatorUsername)
                .isEquals();
    }

    @Override
    public int hashCode() {
        if (this.message == null) {
            return new HashCodeBuilder().append(this.scheduledMessage).toHashCode();
        }
        // Only the id is hashed for message rows, which keeps equal holders on equal hashes
        // because equals also compares id.
        return new HashCodeBuilder().append(this.message.id).toHashCode();
    }

    public String getOperatorName() {
        // Falls back to the username when the name is null or only whitespace.
        return operatorName != null && !operatorName.trim().isEmpty() ? operatorName : operatorUsername;
    }

    public int getDayOfYear() {
        return dayOfYear;
    }
}
