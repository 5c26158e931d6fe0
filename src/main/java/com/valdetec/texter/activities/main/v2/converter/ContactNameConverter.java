/*
 * Resolves message addresses to contact display names and caches the results in a 2500-entry
 * LruCache keyed by address. On a cache miss, the create hook tries three sources in turn: the
 * contacts store, then the face-ecosystem name cache via the storage-formatted number, then the
 * contacts store again with a stripped, prefixed address. A null from create leaves the cache
 * unchanged. A comma-separated address that resolves to nothing is shown as "Multiple Recipients",
 * and clearCache evicts every entry so later lookups reload.
 */
package com.valdetec.texter.activities.main.v2.converter;

import android.content.Context;
import android.util.Log;

import androidx.collection.LruCache;

import com.valdetec.cache.Cache;
import com.valdetec.texter.activities.main.v2.store.ContactsStore;
import com.valdetec.texter.components.faceecosystem.FaceEcosystemNameLoaderFactory;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.NameUtil;
import com.valdetec.util.StringUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContactNameConverter extends AbstractAddressBasedConverter {

    private final String TAG = ContactNameConverter.class.getName();

    private final ContactsStore contactsStore;
    private final LruCache<String, String> contactNameCache;
    private final Object cacheLock = new Object();
    private final Context context;

    public ContactNameConverter(Context context, ContactsStore contactsStore, String regionCode) {
        super(regionCode);

        this.context = context;
        this.contactsStore = contactsStore;

        // LruCache calls create only on a miss, and a null return stores nothing. As a result, an
        // address that never resolves is looked up again on every get.
        contactNameCache = new LruCache<String, String>(2500) {

            @Override
            protected String create(String address) {
                // Holds a single lock so that concurrent misses run their store and cache lookups
                // one at a time.
                synchronized (cacheLock) {
                    Log.w(TAG, "creating contactname address=" + address);

                    String name = loadFromContactStore(address);

                    if (StringUtils.isNotBlank(name)) {
                        return name;
                    }

                    // if it misses it load it up
                    name = loadFromFaceEco(address);

                    if (StringUtils.isNotBlank(name)) {
                        return name;
                    }

                    // try again with a +1 country prefix and without separators
                    final String phoneNuberWithStart = "ptn:/+1" + address.replaceAll("([ ()-])", "");

                    name = loadFromContactStore(phoneNuberWithStart);

                    return StringUtils.isNotBlank(name) ? name : null;

                }
            }
        };
    }

    /**
     * Looks the address up as a key in the contacts store and returns the contact's full name.
     * Returns null when the address is null or not present.
     */
    public String loadFromContactStore(String address) {
        String displayName = null;
        if (address != null && contactsStore.containsKey(address)) {
            Contact contact = contactsStore.get(address);
            Log.d(TAG, "CONTACT STORE CONTAINS CONTACT!!!!" +  contact.firstName + " " + contact.lastName);

            if (contact != null) {
                displayName = NameUtil.getFullName(contact.firstName, contact.lastName);
            }
        }
        
        return displayName;
    }

    /**
     * Face-ecosystem names are keyed by the storage form of the number, so the address is
     * normalized first. A blank normalized form skips the lookup.
     */
    private String loadFromFaceEco(String address) {
        String storagePhoneNumber = getStoragePhoneNumber(address);
        if (StringUtils.isNotBlank(storagePhoneNumber)) {
            return getFaceEcosystemCacheFormattedName(storagePhoneNumber);
        }

        return null;
    }

    /**
     * The cache is consulted first. The multi-recipient label is returned only when the cache
     * yields no name and the address contains a comma; otherwise the cached result, possibly null,
     * is returned.
     */
    @Override
    public String convert(String address) {
        if (StringUtil.isNullOrEmpty(address)) {
            return null;
        }

        String name = contactNameCache.get(address);

        if (StringUtil.isNullOrEmpty(name)) {
            if (address.contains(",")) {
                return convertMulti(address);
            }
        }

        return contactNameCache.get(address);
    }

    /**
     * Builds a label joined with ", ". For each contact it uses the converted name, else the
     * contact's own first and last name, else the beautified address. A null or empty list gives
     * "Multiple Recipients".
     */
    public String convertAddressesToNames(List<Contact> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return "Multiple Recipients";
        }

        StringBuilder displayText = new StringBuilder();
        for (Contact addressContact : contacts) {
            String additionalName = convert(addressContact.address);

            if (displayText.length() > 0) {
                displayText.append(", ");
            }

            if (additionalName != null && !additionalName.trim().isEmpty()) {
                displayText.append(additionalName.trim());
            } else {
                String fallbackDisplayText = addressContact.getFullNameFromFirstLast().trim();

                if (fallbackDisplayText.isEmpty()) {
                    fallbackDisplayText = TexterStringUtil.beautifyPhoneNumber(addressContact.address);
                }

                displayText.append(fallbackDisplayText);
            }
        }

        return displayText.toString();
    }

    /**
     * Checks that the key exists before reading it, and maps an empty cached name to null.
     */
    private String getFaceEcosystemCacheFormattedName(String address) {
        Cache<String, String> cache = FaceEcosystemNameLoaderFactory.getFaceEcosystemNameCache(context);

        if (!cache.exists(address)) {
            return null;
        }

        String name = cache.get(address);

        return StringUtil.isNullOrEmpty(name) ? null : name;
    }

    public void clearCache() {
        contactNameCache.evictAll();
    }

    @Override
    protected String convertMulti(final String address) {
        return "Multiple Recipients";
    }
}
