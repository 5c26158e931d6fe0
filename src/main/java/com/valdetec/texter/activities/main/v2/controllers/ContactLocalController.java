/*
 * Stores and queries contacts in the contact table through the locked base controller, using the
 * shared contact row mapper. Lookups are by address or by a list of ids, and a count loads all
 * rows. Updates match on address: a full-row update uses the mapper, while the name and
 * block-state changes write one column directly through the content resolver.
 */
package com.valdetec.texter.activities.main.v2.controllers;

import android.content.ContentValues;
import android.content.Context;

import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.util.DatabaseUtil;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ContactLocalController extends AbstractSynchronizedLocalController<Contact> {

    public ContactLocalController(Context context) {
        super(context);
    }

    @Override
    DataRowMapper.RowMapperSerializer<Contact> getRowMapper() {
        return DataRowMapper.contactMapper;
    }

    @Override
    DatabaseUtil.DbInfo getDbInfo() {
        return Contact.db;
    }

// ------------------------------------------ Selection --------------------------------------------------------------------------------

    public Contact getContactByAddress(String address) throws IOException {
        // Returns the first matching contact, or null if the address is not stored; any extra
        // matches are ignored.
        List<Contact> contacts = list("address = ?", new String[]{address}, null);
        if (CollectionUtils.isEmpty(contacts)) return null;
        return contacts.get(0);
    }

    /**
     * Returns null, not an empty list, for null or empty input and when nothing matches.
     */
    public List<Contact> getContactsByIds(List<String> ids) throws IOException {
        //Validate
        if (ids == null) return null;
        if (ids.isEmpty()) return null;

        // The ids are joined into the SQL text: ["3","7"] becomes "3,7", giving "id IN (3,7)". Any
        // square brackets are removed first.
        String idsStr = StringUtils.join(ids, ',');
        String selection = "id IN (" + idsStr.replace("[", "").replace("]", "") + ")";

        List<Contact> contacts = list(selection, null, null);
        if (CollectionUtils.isEmpty(contacts)) return null;
        return contacts;
    }

    public int getContactCount() throws IOException {
        list(null, null, null);
        // The count is the size of a full unfiltered list, so every contact row is loaded and
        // mapped to get it.
        List<Contact> contacts = list(null, null, null);
        if (CollectionUtils.isEmpty(contacts)) return 0;
        return contacts.size();
    }

// ------------------------------------------ Update --------------------------------------------------------------------------------

    public int updateContact(Contact contact) {
        // Matches on the contact's own address, so the whole mapped row is written over the stored
        // one with that address.
        return update(contact, "address = ?", new String[]{contact.getAddress()});
    }

    public int updateContactNameByAddress(String address, String contactFirstName) {
        String[] mSelectionArgs = {address};

        ContentValues values = new ContentValues();
        // Only first_name changes. This call goes straight to the resolver rather than through
        // update(), so the row mapper is not used.
        values.put("first_name", contactFirstName);

        return getContext().getContentResolver().update(DataProvider.UriForTable(Contact.db.getDbTableName()), values, "address = ?", mSelectionArgs);
    }

    public int blockContact(String address) {
        String[] mSelectionArgs = {address};

        ContentValues values = new ContentValues();
        // Sets blocked to 1 on every row with this address and returns the number of rows changed;
        // unblockContact below writes 0 the same way.
        values.put("blocked", 1);

        return getContext().getContentResolver().update(DataProvider.UriForTable(Contact.db.getDbTableName()), values, "address = ?", mSelectionArgs);
    }

    public int unblockContact(String address) {
        String[] mSelectionArgs = {address};

        ContentValues values = new ContentValues();
        values.put("blocked", 0);

        return getContext().getContentResolver().update(DataProvider.UriForTable(Contact.db.getDbTableName()), values, "address = ?", mSelectionArgs);
    }

}
