/*
 * Queues contacts-provider insert and update operations for one raw contact into a shared
 * BatchOperation, and nothing is written until that batch executes. A new contact first queues a
 * raw-contact insert, and later data rows point back at its result. An existing contact instead
 * stamps its known raw contact id onto each row. Every add and update method refills the one
 * reused ContentValues, queues at most one operation and returns this for chaining. Every URI is
 * marked as coming from a sync adapter.
 */
package com.valdetec.android.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.valdetec.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactOperations {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContactOperations.class);

    private final ContentValues values;
    private final Context context;
    private final BatchOperation batchOp;
    /**
     * True until this instance queues its first data operation, so only that operation lets the
     * provider yield during the batch.
     */
    private boolean yield = true;

    /**
     * Index of this contact's raw-contact insert within the shared batch. For example, if the
     * batch already holds 3 operations, the insert lands at index 3 and every data row takes its
     * raw contact id from result 3.
     */
    private int mBackReference;
    private boolean isNewContact;
    private ContentProviderOperation.Builder builder;
    /**
     * Used only when isNewContact is false.
     */
    private long rawContactId;

    /**
     * Queues the raw-contact insert at once, so it precedes any data rows added through the
     * returned instance.
     */
    public static ContactOperations createNewContact(Context context, long sourceId, Account account, BatchOperation batchOperation) {
        return new ContactOperations(context, sourceId, account, batchOperation);
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperation) {
        return new ContactOperations(context, rawContactId, batchOperation);
    }

    {
        // The instance initializer runs before every constructor body, so each constructor can use
        // values. All later methods clear it before refilling it.
        values = new ContentValues();
    }

    public ContactOperations(Context context, BatchOperation batchOp) {
        this.context = context;
        this.batchOp = batchOp;
    }

    public ContactOperations(Context context, long sourceId, Account account, BatchOperation batchOperation) {
        this(context, batchOperation);

        // Read before the add below, because the raw-contact insert will occupy exactly this
        // index.
        mBackReference = batchOp.size();
        isNewContact = true;

        values.put(RawContacts.SOURCE_ID, sourceId);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        values.put(RawContacts.ACCOUNT_NAME, account.name);

        builder = newInsertCpo(ContactsContract.RawContacts.CONTENT_URI, true).withValues(values);
        batchOp.add(builder.build());
    }

    /**
     * Creates ContactOperations instance for an existing contact
     *
     * @param context      the context
     * @param rawContactId the unique Id for this rawContact in contacts provider
     * @param operation   used for storing a batch of operations
     */
    public ContactOperations(Context context, long rawContactId, BatchOperation operation) {
        this(context, operation);
        isNewContact = false;
        this.rawContactId = rawContactId;
    }

    /**
     * Each name part is stored only when non-empty. If both parts are null or empty, values stays
     * empty and nothing is queued.
     */
    public ContactOperations addName(String first, String last) {
        values.clear();
        if(!StringUtil.isNullOrEmpty(first)) {
            values.put(StructuredName.GIVEN_NAME, first);
            values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }
        if(!StringUtil.isNullOrEmpty(last)) {
            values.put(StructuredName.FAMILY_NAME, last);
            values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }
        // Only add the insert operation if there's something to insert
        if (values.size() > 0) {
            addInsertOp();
        }

        return this;
    }

    public ContactOperations addEmail(String email) {
        values.clear();
        if (!StringUtil.isNullOrEmpty(email)) {
            values.put(Email.DATA, email);
            // The email type is fixed to TYPE_OTHER.
            values.put(Email.TYPE, Email.TYPE_OTHER);
            values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addPhone(String phone, int type) {
        values.clear();
        if (!StringUtil.isNullOrEmpty(phone)) {
            values.put(Phone.NUMBER, phone);
            // The caller's type is stored unchanged as Phone.TYPE.
            values.put(Phone.TYPE, type);
            values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addImage(byte[] photoBytes) {
        // Only null skips the insert. An empty array is still stored as the photo.
        if (photoBytes == null) {
            return this;
        }

        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        // Marks the photo row as the super-primary one.
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(Photo.PHOTO, photoBytes);

        if (values.size() > 0) {
            addInsertOp();
        }
        return this;
    }

    /**
     * Queues an update only when the two strings differ under StringUtil.equals. Only Email.DATA
     * is written, to the row the caller's uri names.
     */
    public ContactOperations updateEmail(String emailAddress, String existingEmail, Uri uri) {
        if (!StringUtil.equals(existingEmail, emailAddress)) {
            values.clear();
            values.put(Email.DATA, emailAddress);
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updateName(Uri uri,
                                        String existingFirst, String existingLast,
                                        String first, String last) {
        Log.i("ContactOperations", "ef="+existingFirst + "el="+existingLast + "f="+first + "l="+ last);

        values.clear();
        // Only the parts that changed are written. Existing "Ann","Lee" and new "Ann","Li" put
        // just FAMILY_NAME "Li" plus the mimetype, giving one update.
        if (!StringUtil.equals(existingFirst, first)) {
            values.put(StructuredName.GIVEN_NAME, first);
            values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        if (!StringUtil.equals(existingLast, last)) {
            values.put(StructuredName.FAMILY_NAME, last);
            values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }

        if (values.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * Here the existing value is the first argument, unlike updateEmail, where it is second.
     */
    public ContactOperations updatePhone(String existingPhone, String phone, Uri uri) {
        if (!StringUtil.equals(phone, existingPhone)) {
            values.clear();
            values.put(Phone.NUMBER, phone);
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * No comparison is made, so any non-null array queues an update of the row at uri.
     */
    public ContactOperations updateImage(byte[] bites, Uri uri) {
        if (bites == null) {
            return this;
        }

        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(Photo.PHOTO, bites);

        if (values.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * Adds an insert operation into the batch
     */
    private void addInsertOp() {
        // An existing contact links the row by its explicit id. For a new contact the back
        // reference below fills RAW_CONTACT_ID with the id produced by the insert at
        // mBackReference.
        if (!isNewContact) {
            values.put(Phone.RAW_CONTACT_ID, rawContactId);
        }
        builder = newInsertCpo(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI), yield);
        builder.withValues(values);
        if (isNewContact) {
            builder.withValueBackReference(Phone.RAW_CONTACT_ID, mBackReference);
        }
        yield = false;
        batchOp.add(builder.build());
    }

    /**
     * Adds an update operation into the batch
     */
    private void addUpdateOp(Uri uri) {
        // Updates target the caller's uri directly and carry neither a raw contact id nor a back
        // reference.
        builder = newUpdateCpo(uri, yield).withValues(values);
        yield = false;
        batchOp.add(builder.build());
    }

    public static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    public static ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    /**
     * Appends the sync-adapter query parameter set to "true", so the contacts provider treats the
     * change as made by a sync adapter.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
