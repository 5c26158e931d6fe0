/*
 * Converts between Android database cursor rows and the app's dto objects, and turns dtos back
 * into ContentValues for writes. The static helpers pass a logical field name through
 * DbInfo.getDbFieldName to find the column, and return null when the cursor has no such column, so
 * a query that projects only some columns still maps. Each of the eight static mappers is an
 * anonymous RowMapperSerializer that takes its DbInfo from the db field of a freshly built dto. It
 * then uses that DbInfo both in mapRow, which fills a new dto from the cursor's current row, and
 * in valuesFromRow, which builds the ContentValues for a dto. Callers position the cursor; no
 * mapper moves it.
 */
package com.valdetec.texter.components.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdetec.cursors.RowMapper;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.Line;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.dto.MessageAttachment;
import com.valdetec.texter.dto.ReliableDeliveryWorkDto;
import com.valdetec.texter.dto.ScheduledMessage;
import com.valdetec.texter.dto.User;
import com.valdetec.texter.util.DatabaseUtil;

import java.util.Date;

/**
 * Holds only static members: the column helpers and one shared mapper instance per dto type. Each
 * mapper is built during class initialization, and that is when its DbInfo lookup is resolved.
 */
public class DataRowMapper {

    // Maps a cursor row to a dto and a dto back to ContentValues.
    public interface RowMapperSerializer<T> extends RowMapper<T> {

        /**
         * Returns a new, empty dto. The mappers call it only to read that dto's db field, which
         * supplies the DbInfo that translates field names into column names.
         */
        public T dbInfo();

        /**
         * Builds the values for an insert or update, keyed by translated column names. A key left
         * out of the result leaves that column untouched on an update, which is why some mappers
         * below skip a put instead of putting null.
         */
        public ContentValues valuesFromRow(T row);
    }

    /**
     * Reads the column as an int and treats only a non-zero value as true, e.g. 0 gives false and
     * 1 or 2 give true. A missing column makes intOrDefault return null, which also gives false,
     * so the result cannot tell a missing column from a stored zero.
     */
    public static boolean booleanOrDefault(final Cursor cursor, DatabaseUtil.DbInfo db, String fieldName) {

        Integer value = intOrDefault(cursor, db, fieldName);

        return value != null && value != 0;
    }

    /**
     * Returns null only when the cursor lacks the column; a present column is always read with
     * getInt.
     */
    public static Integer intOrDefault(final Cursor cursor, DatabaseUtil.DbInfo db, String fieldName) {

        Integer equality = null;

        // The logical name goes through getDbFieldName first, so callers pass dto-style names and
        // the DbInfo decides the real column name.
        int index = cursor.getColumnIndex(db.getDbFieldName(fieldName));
        // getColumnIndex gives -1 when the column is not in the cursor's projection; the read is
        // skipped then, so no invalid index is read.
        if (index != -1) {
            equality = cursor.getInt(index);
        }
        return equality;
    }

    /**
     * Same lookup as intOrDefault but reads a 64-bit value, which the epoch-millisecond columns
     * need because they exceed the int range (1,700,000,000,000 > 2,147,483,647).
     */
    public static Long longOrDefault(final Cursor cursor, DatabaseUtil.DbInfo db, String fieldName) {

        Long equality = null;

        int index = cursor.getColumnIndex(db.getDbFieldName(fieldName));
        if (index != -1) {
            equality = cursor.getLong(index);
        }
        return equality;
    }

    /**
     * Treats the column as milliseconds since the epoch, the form the mappers below write with
     * Date.getTime; e.g. 1000 maps back to new Date(1000). Only a missing column gives null.
     */
    public static Date dateOrDefault(final Cursor cursor, DatabaseUtil.DbInfo db, String fieldName) {

        Long equality = longOrDefault(cursor, db, fieldName);

        return equality != null ? new Date(equality) : null;
    }

    /**
     * Same index lookup as the numeric helpers, reading the column as text.
     */
    public static String stringOrDefault(final Cursor cursor, DatabaseUtil.DbInfo db, String fieldName) {

        String equality = null;

        int index = cursor.getColumnIndex(db.getDbFieldName(fieldName));
        if (index != -1) {
            equality = cursor.getString(index);
        }
        return equality;
    }

    /**
     * Same index lookup, returning the raw bytes; the reliable delivery mapper uses it for its
     * parameter list.
     */
    public static byte[] blobOrDefault(final Cursor cursor, DatabaseUtil.DbInfo db, String fieldName) {

        byte[] equality = null;

        int index = cursor.getColumnIndex(db.getDbFieldName(fieldName));
        if (index != -1) {
            equality = cursor.getBlob(index);
        }
        return equality;
    }

    /**
     * Maps message rows. Several flags are stored as 1/0 ints and read back through
     * booleanOrDefault.
     */
    public static RowMapperSerializer<Message> messageMapper = new RowMapperSerializer<Message>() {

        // This initializer runs when the anonymous mapper is built. dbInfo() creates a throwaway
        // Message only so its db field can be read.
        DatabaseUtil.DbInfo db = dbInfo().db;

        @Override
        public Message mapRow(Cursor cursor) {

            Message message = new Message();

            // _id is read here, but valuesFromRow puts no _id key.
            message._id = intOrDefault(cursor, db, "_id");
            message.id = longOrDefault(cursor, db, "id");
            message.deviceId = longOrDefault(cursor, db, "device_id");
            message.address = stringOrDefault(cursor, db, "address");
            message.type = stringOrDefault(cursor, db, "type");
            message.cc = stringOrDefault(cursor, db, "cc");
            message.bcc = stringOrDefault(cursor, db, "bcc");
            message.firstName = stringOrDefault(cursor, db, "first_name");
            message.lastName = stringOrDefault(cursor, db, "last_name");
            message.body = stringOrDefault(cursor, db, "body");
            message.uuid = stringOrDefault(cursor, db, "uuid");
            message.tokens = stringOrDefault(cursor, db, "tokens");
            // Stored as epoch milliseconds and rebuilt into a Date; a missing column gives null.
            message.date = dateOrDefault(cursor, db, "date");
            message.fingerprint = stringOrDefault(cursor, db, "fingerprint");
            // A missing column and a stored 0 both give false.
            message.read = booleanOrDefault(cursor, db, "read");
            message.deleted = booleanOrDefault(cursor, db, "deleted");
            message.errorState = booleanOrDefault(cursor, db, "error_state");
            message.statusDescription = stringOrDefault(cursor, db, "status_description");
            message.errorDescription = stringOrDefault(cursor, db, "error_description");
            message.statusCode = intOrDefault(cursor, db, "status_code");

            message.hasAttachments = booleanOrDefault(cursor, db, "has_attachments");
            message.attachmentKey = stringOrDefault(cursor, db, "attachment_key");

            message.visible = booleanOrDefault(cursor, db, "visible");

            // The operator id is copied only when it is present and non-zero, so a stored 0 or a
            // missing column leaves the new Message's own default in place. valuesFromRow mirrors
            // this by writing it only when it is positive.
            Long operatorId = longOrDefault(cursor, db, "operator_id");
            if (operatorId != null && operatorId != 0) {
                message.operatorId = operatorId;
            }

            // Mixed-case names such as externalId are passed as they stand; getDbFieldName alone
            // decides the column they map to.
            message.externalId = stringOrDefault(cursor, db, "externalId");

            message.isParent = booleanOrDefault(cursor, db, "isParent");

            // Same guard as the operator id: a null or 0 parentId leaves the dto default.
            Long parentId = longOrDefault(cursor, db, "parentId");
            if (parentId != null && parentId != 0) {
                message.parentId = parentId;
            }

            message.transmissionState = stringOrDefault(cursor, db, "transmission_state");

            return message;
        }

        @Override
        public ContentValues valuesFromRow(Message message) {

            ContentValues values = new ContentValues();

            // Writes every field mapRow reads except _id, and adds friend_handset. Booleans become
            // 1/0 so booleanOrDefault's non-zero test reads them back unchanged.
            values.put(db.getDbFieldName("id"), message.id);
            values.put(db.getDbFieldName("address"), message.address);
            values.put(db.getDbFieldName("bcc"), message.bcc);
            values.put(db.getDbFieldName("cc"), message.cc);
            values.put(db.getDbFieldName("first_name"), message.firstName);
            values.put(db.getDbFieldName("last_name"), message.lastName);
            // friend_handset is filled from mobileNumber, but mapRow never reads that column back.
            values.put(db.getDbFieldName("friend_handset"), message.mobileNumber);
            values.put(db.getDbFieldName("read"), message.read ? 1 : 0);
            values.put(db.getDbFieldName("deleted"), message.deleted ? 1 : 0);
            values.put(db.getDbFieldName("body"), message.body);
            values.put(db.getDbFieldName("type"), message.type);
            values.put(db.getDbFieldName("uuid"), message.uuid);
            values.put(db.getDbFieldName("tokens"), message.tokens);
            values.put(db.getDbFieldName("device_id"), message.deviceId);
            // A null date puts an explicit null rather than omitting the key, so an update clears
            // the column. A set date is stored as epoch milliseconds, e.g. new Date(1000) is
            // stored as 1000.
            values.put(db.getDbFieldName("date"), message.date != null ? message.date.getTime() : null);
            values.put(db.getDbFieldName("fingerprint"), message.fingerprint);
            values.put(db.getDbFieldName("error_state"), message.errorState ? 1 : 0);
            values.put(db.getDbFieldName("status_description"), message.statusDescription);
            values.put(db.getDbFieldName("error_description"), message.errorDescription);
            values.put(db.getDbFieldName("status_code"), message.statusCode);
            values.put(db.getDbFieldName("has_attachments"), message.hasAttachments ? 1 : 0);
            values.put(db.getDbFieldName("attachment_key"), message.attachmentKey);
            values.put(db.getDbFieldName("visible"), message.visible ? 1 : 0);

            // Skipped when zero or negative. An update then keeps the stored operator_id, and an
            // insert leaves it unset.
            if (message.operatorId > 0) {
                values.put(db.getDbFieldName("operator_id"), message.operatorId);
            }

            values.put(db.getDbFieldName("externalId"), message.externalId);
            values.put(db.getDbFieldName("isParent"), message.isParent ? 1 : 0);
            // Unlike operatorId, parentId is always put, whatever its value.
            values.put(db.getDbFieldName("parentId"), message.parentId);

            values.put(db.getDbFieldName("transmission_state"), message.transmissionState);

            return values;
        }

        @Override
        public Message dbInfo() {
            // Only the db field of this fresh Message is used; its other values are ignored.
            return new Message();
        }
    };

    /**
     * Maps conversation rows, which carry cached last-message and last-contact fields next to
     * counters such as unread_count and version.
     */
    public static RowMapperSerializer<Conversation> conversationMapper = new RowMapperSerializer<Conversation>() {

        // Resolved once, from the db field of a throwaway Conversation.
        DatabaseUtil.DbInfo db = dbInfo().db;

        @Override
        public Conversation mapRow(Cursor cursor) {

            Conversation conversation = new Conversation();

            conversation._id = intOrDefault(cursor, db, "_id");
            // The id goes through the setter; it may be null when the column is missing.
            conversation.setId(longOrDefault(cursor, db, "id"));

            // Several fields are assigned only when their column is present. A narrow projection
            // therefore keeps whatever default the new Conversation has instead of overwriting it
            // with null.
            Long deviceId = longOrDefault(cursor, db, "device_id");
            if (deviceId != null) {
                conversation.deviceId = deviceId;
            }

            conversation.address = stringOrDefault(cursor, db, "address");
            conversation.cc = stringOrDefault(cursor, db, "cc");
            conversation.bcc = stringOrDefault(cursor, db, "bcc");
            conversation.dateCreated = dateOrDefault(cursor, db, "date_created");
            conversation.lastUpdated = dateOrDefault(cursor, db, "last_updated");
            conversation.lastMessageDate = dateOrDefault(cursor, db, "last_message_date");
            conversation.lastNonDeletedMessageDate = dateOrDefault(cursor, db, "last_non_deleted_message_date");
            conversation.fingerprint = stringOrDefault(cursor, db, "fingerprint");

            Long lastContactId = longOrDefault(cursor, db, "last_contact_id");
            if (lastContactId != null) {
                conversation.lastContactId = lastContactId;
            }

            conversation.lastMessageBody = stringOrDefault(cursor, db, "last_message_body");

            // Same guard as device_id: a missing column keeps the dto's own count.
            Integer unreadCount = intOrDefault(cursor, db, "unread_count");
            if (unreadCount != null) {
                conversation.unreadCount = unreadCount;
            }

            // is_new and deleted are 1/0 ints that map to false when the column is missing.
            conversation.isNew = booleanOrDefault(cursor, db, "is_new");
            conversation.deleted = booleanOrDefault(cursor, db, "deleted");
            conversation.lastContactFirstName = stringOrDefault(cursor, db, "last_contact_first_name");
            conversation.lastContactLastName = stringOrDefault(cursor, db, "last_contact_last_name");
            conversation.lastContactMobileNumber = stringOrDefault(cursor, db, "last_contact_mobile_number");

            Long lastContactDeviceId = longOrDefault(cursor, db, "last_contact_device_id");
            if (lastContactDeviceId != null) {
                conversation.lastContactDeviceId = lastContactDeviceId;
            }

            Integer version = intOrDefault(cursor, db, "version");
            if (version != null) {
                conversation.version = version;
            }

            conversation.commaDelimitedContactList = stringOrDefault(cursor, db, "comma_delimited_contact_list");
            conversation.contacts = stringOrDefault(cursor, db, "contacts");
            conversation.contactIds = stringOrDefault(cursor, db, "contactids");

            // The column name last_operator_id differs from the local name but feeds
            // setLastOperatorId.
            Long operatorId = longOrDefault(cursor, db, "last_operator_id");
            if (operatorId != null) {
                conversation.setLastOperatorId(operatorId);
            }

            // Unlike the guarded fields, this date is passed to the setter even when null, so a
            // missing column sets it to null.
            Date lastUnrepliedDate = dateOrDefault(cursor, db, "last_unreplied_date");
            conversation.setLastUnrepliedDate(lastUnrepliedDate);

            Long typingOperatorId = longOrDefault(cursor, db, "typing_operator_id");
            if (typingOperatorId != null) {
                conversation.setTypingOperatorId(typingOperatorId);
            }

            // Passed through like lastUnrepliedDate, including a null for a missing column.
            Date typingDate = dateOrDefault(cursor, db, "typing_date");
            conversation.setTypingDate(typingDate);

            // The group id is guarded like device_id, but group_name below is set even when null.
            Long groupId = longOrDefault(cursor, db, "group_id");
            if (groupId != null) {
                conversation.setGroupId(groupId);
            }

            String groupName = stringOrDefault(cursor, db, "group_name");
            conversation.setGroupName(groupName);

            // Read through setSignatureEnabled, while valuesFromRow reads the isSignatureEnabled
            // field directly.
            boolean shouldUseSignature = booleanOrDefault(cursor, db, "is_signature_enabled");
            conversation.setSignatureEnabled(shouldUseSignature);

            return conversation;
        }

        @Override
        public ContentValues valuesFromRow(Conversation conversation) {

            ContentValues values = new ContentValues();

            // Writes no _id key; the id comes from getId and may be null.
            values.put(db.getDbFieldName("id"), conversation.getId());
            values.put(db.getDbFieldName("device_id"), conversation.deviceId);
            values.put(db.getDbFieldName("address"), conversation.address);
            values.put(db.getDbFieldName("bcc"), conversation.bcc);
            values.put(db.getDbFieldName("cc"), conversation.cc);
            // Null dates put an explicit null, which clears the column on update; set dates become
            // epoch milliseconds.
            values.put(db.getDbFieldName("date_created"), conversation.dateCreated != null ? conversation.dateCreated.getTime() : null);

            values.put(db.getDbFieldName("last_updated"), conversation.lastUpdated != null ? conversation.lastUpdated.getTime() : null);
            values.put(db.getDbFieldName("last_message_date"), conversation.lastMessageDate != null ? conversation.lastMessageDate.getTime() : null);
            values.put(db.getDbFieldName("last_non_deleted_message_date"), conversation.lastNonDeletedMessageDate != null ? conversation.lastNonDeletedMessageDate.getTime() : null);
            values.put(db.getDbFieldName("fingerprint"), conversation.fingerprint);

            // Caching
            Long lastContactId = conversation.lastContactId;
            // Put even when null, so an update can clear the cached contact id.
            values.put(db.getDbFieldName("last_contact_id"), lastContactId);
            values.put(db.getDbFieldName("last_message_body"), conversation.lastMessageBody);

            // Tracking
            values.put(db.getDbFieldName("unread_count"), conversation.unreadCount);
            // is_new and deleted are written as 1/0 for booleanOrDefault to read back.
            values.put(db.getDbFieldName("is_new"), conversation.isNew ? 1 : 0);
            values.put(db.getDbFieldName("deleted"), conversation.deleted ? 1 : 0);

            values.put(db.getDbFieldName("last_contact_first_name"), conversation.lastContactFirstName);
            values.put(db.getDbFieldName("last_contact_last_name"), conversation.lastContactLastName);
            values.put(db.getDbFieldName("last_contact_mobile_number"), conversation.lastContactMobileNumber);
            values.put(db.getDbFieldName("last_contact_device_id"), conversation.lastContactDeviceId);

            // Put as returned by the getter, with no guard.
            values.put(db.getDbFieldName("last_operator_id"), conversation.getLastOperatorId());

            // Written only when set, so an update with a null date keeps the stored value.
            // date_created above instead puts null and clears its column.
            if (conversation.getLastUnrepliedDate() != null) {
                values.put(db.getDbFieldName("last_unreplied_date"), conversation.getLastUnrepliedDate().getTime());
            }

            // Put as returned by the getter, with no guard.
            values.put(db.getDbFieldName("typing_operator_id"), conversation.getTypingOperatorId());

            // Same rule as last_unreplied_date: a null typing date is omitted, not cleared.
            if (conversation.getTypingDate() != null) {
                values.put(db.getDbFieldName("typing_date"), conversation.getTypingDate().getTime());
            }

            // version is always put, with no guard.
            values.put(db.getDbFieldName("version"), conversation.version);

            // Falls back to the address when no contact list is set.
            if (conversation.commaDelimitedContactList != null) {
                values.put(db.getDbFieldName("comma_delimited_contact_list"), conversation.commaDelimitedContactList);
            } else {
                values.put(db.getDbFieldName("comma_delimited_contact_list"), conversation.address);
            }

            // contacts and contactIds are omitted when null, so an update keeps the stored lists
            // rather than erasing them.
            if (conversation.contacts != null) {
                values.put(db.getDbFieldName("contacts"), conversation.contacts);
            }

            if (conversation.contactIds != null) {
                values.put(db.getDbFieldName("contactids"), conversation.contactIds);
            }

            // group_id and group_name are always put, so null values clear them on update.
            values.put(db.getDbFieldName("group_id"), conversation.getGroupId());
            values.put(db.getDbFieldName("group_name"), conversation.getGroupName());
            // Stored as 1/0 to match the booleanOrDefault read in mapRow.
            values.put(db.getDbFieldName("is_signature_enabled"), conversation.isSignatureEnabled ? 1 : 0);

            return values;
        }

        @Override
        public Conversation dbInfo() {
            // Only the db field of this fresh Conversation is used.
            return new Conversation();
        }
    };

    /**
     * Maps contact rows. All columns are plain strings except the ids and the blocked and optOut
     * flags.
     */
    public static RowMapperSerializer<Contact> contactMapper = new RowMapperSerializer<Contact>() {

        // Resolved once, from the db field of a throwaway Contact.
        DatabaseUtil.DbInfo db = dbInfo().db;

        @Override
        public Contact mapRow(Cursor cursor) {

            Contact contact = new Contact();

            // _id is read but not written back by valuesFromRow.
            contact._id = intOrDefault(cursor, db, "_id");
            contact.setId(longOrDefault(cursor, db, "id"));
            // Left null when the column is missing.
            contact.deviceId = longOrDefault(cursor, db, "device_id");
            contact.address = stringOrDefault(cursor, db, "address");
            contact.addressLine1 = stringOrDefault(cursor, db, "addressLine1");
            contact.addressLine2 = stringOrDefault(cursor, db, "addressLine2");
            contact.firstName = stringOrDefault(cursor, db, "first_name");
            contact.lastName = stringOrDefault(cursor, db, "last_name");
            contact.mobileNumber = stringOrDefault(cursor, db, "mobile_number");
            contact.notes = stringOrDefault(cursor, db, "notes");
            contact.loc = stringOrDefault(cursor, db, "loc");
            contact.email = stringOrDefault(cursor, db, "email");
            contact.businessName = stringOrDefault(cursor, db, "businessName");
            contact.jobTitle = stringOrDefault(cursor, db, "jobTitle");
            contact.city = stringOrDefault(cursor, db, "city");
            contact.state = stringOrDefault(cursor, db, "state");
            contact.zipcode = stringOrDefault(cursor, db, "zipcode");
            contact.country = stringOrDefault(cursor, db, "country");
            contact.custom1 = stringOrDefault(cursor, db, "custom1");
            contact.custom2 = stringOrDefault(cursor, db, "custom2");
            contact.fullName = stringOrDefault(cursor, db, "fullName");
            // Read through booleanOrDefault, so only a non-zero stored value gives true.
            contact.blocked = booleanOrDefault(cursor, db, "blocked");
            contact.optOut = booleanOrDefault(cursor, db, "optOut");

            return contact;
        }

        @Override
        public ContentValues valuesFromRow(Contact contact) {

            ContentValues values = new ContentValues();

            // Writes every field mapRow reads except _id; the order of puts does not matter to
            // ContentValues.
            values.put(db.getDbFieldName("id"), contact.getId());
            values.put(db.getDbFieldName("device_id"), contact.deviceId);
            values.put(db.getDbFieldName("address"), contact.address);
            values.put(db.getDbFieldName("addressLine1"), contact.addressLine1);
            values.put(db.getDbFieldName("addressLine2"), contact.addressLine2);
            values.put(db.getDbFieldName("first_name"), contact.firstName);
            values.put(db.getDbFieldName("last_name"), contact.lastName);
            values.put(db.getDbFieldName("mobile_number"), contact.mobileNumber);
            values.put(db.getDbFieldName("notes"), contact.notes);
            values.put(db.getDbFieldName("email"), contact.email);
            values.put(db.getDbFieldName("businessName"), contact.businessName);
            values.put(db.getDbFieldName("jobTitle"), contact.jobTitle);
            values.put(db.getDbFieldName("loc"), contact.loc);
            values.put(db.getDbFieldName("city"), contact.city);
            values.put(db.getDbFieldName("state"), contact.state);
            values.put(db.getDbFieldName("zipcode"), contact.zipcode);
            values.put(db.getDbFieldName("country"), contact.country);
            values.put(db.getDbFieldName("custom1"), contact.custom1);
            values.put(db.getDbFieldName("custom2"), contact.custom2);
            values.put(db.getDbFieldName("fullName"), contact.fullName);
            values.put(db.getDbFieldName("blocked"), contact.blocked);
            values.put(db.getDbFieldName("optOut"), contact.optOut);

            return values;
        }

        @Override
        public Contact dbInfo() {
            // Only the db field of this fresh Contact is used.
            return new Contact();
        }
    };

    /**
     * Maps attachment rows, which point to their message through message_id.
     */
    public static RowMapperSerializer<MessageAttachment> messageAttachmentMapper = new RowMapperSerializer<MessageAttachment>() {

        // Resolved once, from the db field of a throwaway MessageAttachment.
        DatabaseUtil.DbInfo db = dbInfo().db;

        @Override
        public MessageAttachment mapRow(Cursor cursor) {

            MessageAttachment messageAttachment = new MessageAttachment();

            messageAttachment._id = intOrDefault(cursor, db, "_id");
            messageAttachment.setId(longOrDefault(cursor, db, "id"));
            messageAttachment.deviceId = longOrDefault(cursor, db, "device_id");
            // Both timestamps are epoch milliseconds rebuilt into Date objects.
            messageAttachment.dateCreated = dateOrDefault(cursor, db, "date_created");
            messageAttachment.lastUpdated = dateOrDefault(cursor, db, "last_updated");
            messageAttachment.messageId = longOrDefault(cursor, db, "message_id");
            messageAttachment.mimeType = stringOrDefault(cursor, db, "mime_type");
            messageAttachment.storageKey = stringOrDefault(cursor, db, "storage_key");
            // Kept as a Long, so a missing column leaves the size null.
            messageAttachment.fileSize = longOrDefault(cursor, db, "file_size");
            messageAttachment.fileName = stringOrDefault(cursor, db, "file_name");
            messageAttachment.isNew = booleanOrDefault(cursor, db, "is_new");
            // Integer, so a missing column leaves the height null.
            messageAttachment.height = intOrDefault(cursor, db, "height");

            return messageAttachment;
        }

        @Override
        public ContentValues valuesFromRow(MessageAttachment messageAttachment) {

            ContentValues values = new ContentValues();

            // Writes every field mapRow reads except _id.
            values.put(db.getDbFieldName("id"), messageAttachment.getId());
            // A null date puts an explicit null; otherwise epoch milliseconds are stored.
            values.put(db.getDbFieldName("date_created"), messageAttachment.dateCreated == null ? null : messageAttachment.dateCreated.getTime());
            values.put(db.getDbFieldName("last_updated"), messageAttachment.lastUpdated != null ? messageAttachment.lastUpdated.getTime() : null);
            values.put(db.getDbFieldName("device_id"), messageAttachment.deviceId);
            values.put(db.getDbFieldName("message_id"), messageAttachment.messageId);
            values.put(db.getDbFieldName("mime_type"), messageAttachment.mimeType);
            values.put(db.getDbFieldName("storage_key"), messageAttachment.storageKey);
            // Stored as 1/0 for booleanOrDefault.
            values.put(db.getDbFieldName("is_new"), messageAttachment.isNew ? 1 : 0);
            values.put(db.getDbFieldName("file_size"), messageAttachment.fileSize);
            values.put(db.getDbFieldName("file_name"), messageAttachment.fileName);
            values.put(db.getDbFieldName("height"), messageAttachment.height);

            return values;
        }

        @Override
        public MessageAttachment dbInfo() {
            // Only the db field of this fresh MessageAttachment is used.
            return new MessageAttachment();
        }

    };

    /**
     * Maps queued delivery work rows. Unlike the other mappers, this one keeps timestamps as raw
     * Long values and the parameters as an opaque byte array.
     */
    public static RowMapperSerializer<ReliableDeliveryWorkDto> reliableDeliveryRowMapper = new RowMapperSerializer<ReliableDeliveryWorkDto>() {

        // Resolved once, from the db field of a throwaway ReliableDeliveryWorkDto.
        DatabaseUtil.DbInfo db = dbInfo().db;

        @Override
        public ReliableDeliveryWorkDto mapRow(Cursor cursor) {

            ReliableDeliveryWorkDto workDto = new ReliableDeliveryWorkDto();

            workDto._id = intOrDefault(cursor, db, "_id");
            workDto.uniqueKey = stringOrDefault(cursor, db, "unique_key");
            workDto.workType = stringOrDefault(cursor, db, "work_type");
            // date_created and the other time columns are kept as Long, not Date, and written back
            // unchanged, so callers compare or add to them directly.
            workDto.dateCreated = longOrDefault(cursor, db, "date_created");
            workDto.dateCompleted = longOrDefault(cursor, db, "date_completed");
            // The bytes are neither parsed nor built here; valuesFromRow puts the same array back.
            workDto.parameters = blobOrDefault(cursor, db, "parameter_list");
            workDto.lastResultCode = intOrDefault(cursor, db, "last_result_code");
            // Integer, so a missing column gives null rather than 0; callers doing arithmetic must
            // allow for that.
            workDto.failedAttemptCount = intOrDefault(cursor, db, "failed_attempt_count");
            workDto.nextRetryAttempt = longOrDefault(cursor, db, "next_retry_attempt");
            workDto.workingTimestamp = longOrDefault(cursor, db, "working_timestamp");

            return workDto;
        }

        @Override
        public ContentValues valuesFromRow(ReliableDeliveryWorkDto workDto) {

            ContentValues values = new ContentValues();

            // Starts at unique_key: _id is read by mapRow but never written.
            values.put(db.getDbFieldName("unique_key"), workDto.uniqueKey);
            values.put(db.getDbFieldName("work_type"), workDto.workType);
            // Raw Long values are put as they stand, including null.
            values.put(db.getDbFieldName("date_created"), workDto.dateCreated);
            values.put(db.getDbFieldName("date_completed"), workDto.dateCompleted);
            // A byte array put straight into the values, with no conversion.
            values.put(db.getDbFieldName("parameter_list"), workDto.parameters);
            values.put(db.getDbFieldName("last_result_code"), workDto.lastResultCode);
            values.put(db.getDbFieldName("failed_attempt_count"), workDto.failedAttemptCount);
            values.put(db.getDbFieldName("next_retry_attempt"), workDto.nextRetryAttempt);
            values.put(db.getDbFieldName("working_timestamp"), workDto.workingTimestamp);

            return values;
        }

        @Override
        public ReliableDeliveryWorkDto dbInfo() {
            // Only the db field of this fresh ReliableDeliveryWorkDto is used.
            return new ReliableDeliveryWorkDto();
        }

    };

    /**
     * Maps user rows, including the session key and the operator flag.
     */
    public static RowMapperSerializer<User> userMapper = new RowMapperSerializer<User>() {

        // Resolved once, from the db field of a throwaway User.
        DatabaseUtil.DbInfo db = dbInfo().db;

        @Override
        public User mapRow(Cursor cursor) {

            User user = new User();

            user._id = intOrDefault(cursor, db, "_id");
            user.setId(longOrDefault(cursor, db, "id"));
            user.carrier = stringOrDefault(cursor, db, "carrier");
            user.firstName = stringOrDefault(cursor, db, "first_name");
            user.lastName = stringOrDefault(cursor, db, "last_name");
            user.notes = stringOrDefault(cursor, db, "notes");
            user.mobileNumber = stringOrDefault(cursor, db, "mobile_number");
            user.location = stringOrDefault(cursor, db, "location");
            user.email = stringOrDefault(cursor, db, "email");
            user.sessionKey = stringOrDefault(cursor, db, "session_key");

            // Both Long ids are assigned even when null, so a missing column leaves them null.
            Long websiteDeviceId = longOrDefault(cursor, db, "website_device_id");
            user.websiteDeviceId = websiteDeviceId;

            Long userId = longOrDefault(cursor, db, "user_id");
            user.userId = userId;

            // A missing column gives false.
            boolean operatorEnabled = booleanOrDefault(cursor, db, "operator_enabled");
            user.operatorEnabled = operatorEnabled;

            return user;
        }

        @Override
        public ContentValues valuesFromRow(User user) {

            ContentValues values = new ContentValues();

            // Writes every field mapRow reads except _id.
            values.put(db.getDbFieldName("id"), user.getId());
            values.put(db.getDbFieldName("carrier"), user.carrier);
            values.put(db.getDbFieldName("first_name"), user.firstName);
            values.put(db.getDbFieldName("last_name"), user.lastName);
            values.put(db.getDbFieldName("notes"), user.notes);
            values.put(db.getDbFieldName("mobile_number"), user.mobileNumber);
            values.put(db.getDbFieldName("location"), user.location);
            values.put(db.getDbFieldName("email"), user.email);
            values.put(db.getDbFieldName("website_device_id"), user.websiteDeviceId);
            values.put(db.getDbFieldName("session_key"), user.sessionKey);
            values.put(db.getDbFieldName("user_id"), user.userId);
            // Stored as 1/0 for booleanOrDefault.
            values.put(db.getDbFieldName("operator_enabled"), user.operatorEnabled ? 1 : 0);

            return values;
        }

        @Override
        public User dbInfo() {
            // Only the db field of this fresh User is used.
            return new User();
        }

    };

    /**
     * Maps line rows, which have only three columns and no _id.
     */
    public static RowMapperSerializer<Line> lineMapper = new RowMapperSerializer<Line>() {

        // Resolved once, from the db field of a throwaway Line.
        DatabaseUtil.DbInfo db = dbInfo().db;

        @Override
        public Line mapRow(Cursor cursor) {

            Line line = new Line();

            // Each value goes through a setter and may be null when its column is missing.
            line.setLineId(longOrDefault(cursor, db, "line_id"));
            line.setPhoneNumber(stringOrDefault(cursor, db, "phone_number"));
            line.setDisplayName(stringOrDefault(cursor, db, "display_name"));

            return line;
        }

        @Override
        public ContentValues valuesFromRow(Line line) {

            ContentValues values = new ContentValues();

            // Puts exactly the three columns mapRow reads.
            values.put(db.getDbFieldName("line_id"), line.getLineId());
            values.put(db.getDbFieldName("phone_number"), line.getPhoneNumber());
            values.put(db.getDbFieldName("display_name"), line.getDisplayName());

            return values;
        }

        @Override
        public Line dbInfo() {
            // Only the db field of this fresh Line is used.
            return new Line();
        }

    };

    /**
     * Maps scheduled message rows. Here operatorId is a string column, unlike the numeric operator
     * id in messageMapper.
     */
    public static RowMapperSerializer<ScheduledMessage> scheduledMessageMapper = new RowMapperSerializer<ScheduledMessage>() {

        // Resolved once, from the db field of a throwaway ScheduledMessage.
        DatabaseUtil.DbInfo db = dbInfo().db;

        @Override
        public ScheduledMessage mapRow(Cursor cursor) {

            ScheduledMessage message = new ScheduledMessage();

            // This mapper reads no _id column.
            message.operatorId = stringOrDefault(cursor, db, "operatorId");
            message.taskId = stringOrDefault(cursor, db, "taskId");
            // Both times are epoch milliseconds rebuilt into Date objects, null when the column is
            // missing.
            message.scheduledTime = dateOrDefault(cursor, db, "scheduledTime");
            message.sentTime = dateOrDefault(cursor, db, "sentTime");
            message.attachmentsKeys = stringOrDefault(cursor, db, "attachmentsKeys");
            message.attachmentsUrls = stringOrDefault(cursor, db, "attachmentsUrls");
            message.cc = stringOrDefault(cursor, db, "cc");
            message.bcc = stringOrDefault(cursor, db, "bcc");
            message.body = stringOrDefault(cursor, db, "body");
            message.status = stringOrDefault(cursor, db, "status");
            message.fingerprint = stringOrDefault(cursor, db, "fingerprint");
            // Only a non-zero stored value gives true.
            message.isDynamic = booleanOrDefault(cursor, db, "isDynamic");
            message.subject = stringOrDefault(cursor, db, "subject");
            message.timezone = stringOrDefault(cursor, db, "timezone");
            message.externalMessageId = stringOrDefault(cursor, db, "externalMessageId");

            return message;
        }

        @Override
        public ContentValues valuesFromRow(ScheduledMessage message) {

            ContentValues values = new ContentValues();

            // Puts every column mapRow reads.
            values.put(db.getDbFieldName("operatorId"), message.operatorId);
            values.put(db.getDbFieldName("taskId"), message.taskId);
            // A null time puts an explicit null; otherwise it stores epoch milliseconds.
            values.put(db.getDbFieldName("scheduledTime"), message.scheduledTime == null ? null : message.scheduledTime.getTime());
            values.put(db.getDbFieldName("sentTime"), message.sentTime != null ? message.sentTime.getTime() : null);
            values.put(db.getDbFieldName("attachmentsKeys"), message.attachmentsKeys);
            values.put(db.getDbFieldName("attachmentsUrls"), message.attachmentsUrls);
            values.put(db.getDbFieldName("cc"), message.cc);
            values.put(db.getDbFieldName("bcc"), message.bcc);
            values.put(db.getDbFieldName("body"), message.body);
            values.put(db.getDbFieldName("status"), message.status);
            values.put(db.getDbFieldName("fingerprint"), message.fingerprint);
            // Stored as 1/0 for booleanOrDefault.
            values.put(db.getDbFieldName("isDynamic"), message.isDynamic ? 1 : 0);
            values.put(db.getDbFieldName("subject"), message.subject);
            values.put(db.getDbFieldName("timezone"), message.timezone);
            values.put(db.getDbFieldName("externalMessageId"), message.externalMessageId);

            return values;
        }

        @Override
        public ScheduledMessage dbInfo() {
            // Only the db field of this fresh ScheduledMessage is used.
            return new ScheduledMessage();
        }
    };
}
