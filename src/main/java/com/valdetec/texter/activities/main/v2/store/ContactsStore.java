/*
 * Keeps an in-memory map from contact address to Contact. The map is filled from the content
 * provider's contact table when the store is constructed, and refilled on a background AsyncTask
 * whenever the table's ContentObserver reports a change. Reloads only put entries, so a row
 * deleted from the table stays in the map until close clears it. close must be called to
 * unregister the observer.
 */
package com.valdetec.texter.activities.main.v2.store;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.valdetec.cursors.CursorUtil;
import com.valdetec.texter.components.data.DataProvider;
import com.valdetec.texter.components.data.DataRowMapper;
import com.valdetec.texter.dto.Contact;
import com.valdetec.util.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsStore {
    private final Context context;
    private final ConcurrentHashMap<String, Contact> contacts;

    public ContactsStore(Context context) {
        this.context = context;
        this.contacts = new ConcurrentHashMap<>(50);

        // The observer field is already set here, because Java runs field initializers before the
        // constructor body. The first load runs synchronously on the constructing thread.
        this.context.getContentResolver().registerContentObserver(DataProvider.UriForTable(Contact.db.getDbTableName()), false, contentObserver);
        reloadContacts();
    }

    /**
     * Synchronized so the initial load and background reloads never fill the map at the same time.
     * An empty table returns early without changing the map.
     */
    private synchronized void reloadContacts() {
        Cursor cursor = context.getContentResolver().query(DataProvider.UriForTable(Contact.db.getDbTableName()), null, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        List<Contact> contacts = CursorUtil.mapList(cursor, DataRowMapper.contactMapper);

        if (contacts == null) {
            return;
        }

        for (Contact contact : contacts) {
            // Rows without an address are skipped. When two rows share an address, the later one
            // in cursor order wins.
            if ((contact != null) && !StringUtil.isNullOrEmpty(contact.address)) {
                this.contacts.put(contact.address, contact);
            }
        }
    }

    private AsyncTask<Void, Void, Void> reloadContactsTask = null;
    /**
     * With a null Handler, onChange is delivered on a binder thread rather than the main thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            if (!selfChange) {
                // cancel(false) does not stop a reload already inside doInBackground; the new task
                // waits on the synchronized reloadContacts. AsyncTask.execute uses the serial
                // executor, so tasks run one at a time.
                if ((reloadContactsTask != null) && (reloadContactsTask.getStatus() != AsyncTask.Status.FINISHED) && !reloadContactsTask.isCancelled()) {
                    reloadContactsTask.cancel(false);
                }

                reloadContactsTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        reloadContacts();

                        return null;
                    }
                };

                reloadContactsTask.execute((Void) null);
            }
        }
    };


    public void close() {
        if ((reloadContactsTask != null) && !reloadContactsTask.isCancelled()) {
            reloadContactsTask.cancel(true);
        }

        context.getContentResolver().unregisterContentObserver(contentObserver);
        contacts.clear();
    }

    public boolean containsKey(String key) {
        return contacts.containsKey(key);
    }

    public Contact get(String key) {
        return contacts.get(key);
    }

    /**
     * Returns a live view of the map, so it reflects later reloads and the clear done by close.
     */
    public Collection<Contact> getAllValues() {
        return contacts.values();
    }
}
