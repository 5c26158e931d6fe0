/*
 * Keeps one Activity and builds its shared helpers lazily on first request: converters, a contacts
 * store and a phone number helper. Each one is then cached and returned on every later call. The
 * region-dependent helpers read the session region code from SessionSaver only when they are
 * built. The contact name converter pulls in the same contacts store that onDestroy closes.
 * Subclasses supply the broker and the controller lookup. A static method launches
 * MessagesActivity with every supplied value passed through Cryptographer.
 */
package com.valdetec.texter.activities.main.v2.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.valdetec.framework.pubsub.Broker;
import com.valdetec.texter.activities.main.v2.converter.AbstractConverterAdapter;
import com.valdetec.texter.activities.main.v2.converter.ContactNameConverter;
import com.valdetec.texter.activities.main.v2.converter.PhoneNumberConverter;
import com.valdetec.texter.activities.main.v2.converter.TimestampConverter;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.activities.main.v2.store.ContactsStore;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.SessionSaver;

import java.util.Date;

public abstract class ActivityHelper {

    private final Activity activity;

    private PhoneNumberHelper phoneNumberHelper;
    private ContactsStore contactsStore;
    private ContactNameConverter contactNameConverter;
    /**
     * Typed as the adapter base so callers see only the Date-to-String conversion, whichever
     * concrete converter is cached.
     */
    private AbstractConverterAdapter<Date, String> timestampConverter;
    private AbstractConverterAdapter<String, String> phoneNumberConverter;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract Broker getBroker();

    /**
     * Subclasses resolve a controller of the requested type by key; no default lookup exists here.
     */
    public abstract <T> T getInjectedController(Class<T> clazz, String key);

    public AbstractConverterAdapter<Date, String> getTimestampConverter() {
        if (this.timestampConverter == null) {
            this.timestampConverter = new TimestampConverter(activity);
        }
        return this.timestampConverter;
    }

    public ContactNameConverter getContactNameConverter() {

        if (this.contactNameConverter == null) {
            // Uses getContactsStore rather than a new store, so the converter shares the single
            // store instance that onDestroy later closes.
            this.contactNameConverter =
                    new ContactNameConverter(activity,
                            getContactsStore(),
                            SessionSaver.getInstance(activity).getRegionCode());
        }

        return this.contactNameConverter;
    }

    public AbstractConverterAdapter<String, String> getPhoneNumberConverter() {

        if (this.phoneNumberConverter == null) {
            // The region code is read only on this first build; later calls return the cached
            // converter without reading the session again.
            this.phoneNumberConverter = new PhoneNumberConverter(SessionSaver.getInstance(activity).getRegionCode());
        }

        return this.phoneNumberConverter;
    }

    public ContactsStore getContactsStore() {

        if (contactsStore == null) {
            contactsStore = new ContactsStore(activity);
        }

        return contactsStore;
    }

    public PhoneNumberHelper getPhoneNumberHelper() {

        if (phoneNumberHelper == null) {
            phoneNumberHelper = new PhoneNumberHelper(SessionSaver.getInstance(activity).getRegionCode());
        }

        return phoneNumberHelper;
    }

    /**
     * Only the contacts store is released. The field keeps its reference after close, and the
     * converters and phone helper stay cached.
     */
    public void onDestroy() {
        if (contactsStore != null) {
            contactsStore.close();
        }
    }

    public static void openMessagesActivity(
            Context context,
            String firstName,
            String lastName,
            String groupName,
            String contactIds,
            String contactList,
            String address,
            String conversationFingerprint,
            long groupId,
            boolean isFromNotification,
            long messageId) {

        Intent intent = new Intent(context, MessagesActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MessagesActivity in the task: activities
        // above it are finished, and it receives the intent through onNewIntent instead of being
        // recreated.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // Each string extra is added only when non-null, so the receiver finds the key absent
        // rather than holding a null.
        if (firstName != null) {
            intent.putExtra("CONTACT_FIRST_NAME", Cryptographer.getInstance().staticEncrypt(firstName));
        }
        if (lastName != null) {
            intent.putExtra("CONTACT_LAST_NAME", Cryptographer.getInstance().staticEncrypt(lastName));
        }
        if (groupName != null) {
            intent.putExtra("CONTACT_GROUP_NAME", Cryptographer.getInstance().staticEncrypt(groupName));
        }
        if (address != null) {
            intent.putExtra("CONTACT_ADDRESS", Cryptographer.getInstance().staticEncrypt(address));
        }
        if (contactIds != null) {
            intent.putExtra("COMMA_DELIMITED_CONTACT_LIST", Cryptographer.getInstance().staticEncrypt(contactIds));
        }
        if (contactList != null) {
            intent.putExtra("CONTACT_LIST", Cryptographer.getInstance().staticEncrypt(contactList));
        }
        if (conversationFingerprint != null) {
            intent.putExtra("CONVERSATION_FINGERPRINT", Cryptographer.getInstance().staticEncrypt(conversationFingerprint));
        }
        // Only positive ids are sent: 0 adds no CONVERSATION_ID extra, while 42 adds
        // encryptLong(42).
        if (groupId > 0) {
            intent.putExtra("CONVERSATION_ID", Cryptographer.getInstance().encryptLong(groupId));
        }
        // These two extras are always added, so MESSAGE_ID is present even when messageId is 0.
        intent.putExtra("IS_FROM_NOTIFICATION", Cryptographer.getInstance().encryptBoolean(isFromNotification));
        intent.putExtra("MESSAGE_ID", Cryptographer.getInstance().encryptLong(messageId));

        context.startActivity(intent);
    }

    public Drawable getDrawable(int resId) {
        return activity.getResources().getDrawable(resId);
    }

    public int getColor(int resId) {
        return activity.getResources().getColor(resId);
    }
}
