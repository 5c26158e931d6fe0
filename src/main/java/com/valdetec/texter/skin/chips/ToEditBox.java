/*
 * Turns typed text or dropdown picks into recipient chips and keeps them in the contacts list. The
 * chips are redrawn as ExChip views ahead of this field inside a FlexboxLayout, whose ScrollView
 * is resized to fit. Text becomes a contact on Enter, on focus loss or through addText, and is
 * matched against the local contact store. While the user types outside V1, a Downloader AsyncTask
 * searches server contacts and groups after a 400 ms pause and fills the dropdown adapter. Chip
 * additions and removals pass through updateChips and then checkContacts, which reports validity
 * flags and an address-to-name map to the callbacks. Chips are drawn only after setChipGroup has
 * been called.
 */
package com.valdetec.texter.skin.chips;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.flexbox.FlexLine;
import com.google.android.flexbox.FlexboxLayout;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.adapters.GeneralContactArrayAdapter;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.activities.main.v2.helper.PhoneNumberHelper;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.GeneralContact;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.phone.PhoneNumberUtil;
import com.valdetec.webclient2.ExtendedContactController;
import com.valdetec.webclient2.dto.SearchedGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import roboguice.RoboGuice;

public class ToEditBox extends AppCompatAutoCompleteTextView implements AdapterView.OnItemClickListener {

    private static final String TAG = ToEditBox.class.getSimpleName();
    private static final int MAX_LINES = 3;

    private ContactLocalController contactLocalController;
    private ScrollView scrollView;
    /**
     * Recipients in display order; the last entry is the one backspace removes. Writers
     * synchronize on the list because the Downloader reads it on a background thread.
     */
    private final List<GeneralContact> contacts = new ArrayList<GeneralContact>();
    private TokenListener tokenListener;
    private Downloader downloader;
    private ExtendedContactController contactController;
    private FlexboxLayout chipGroup;
    private NetworkMonitorable networkActivity;
    private ToEditboxCallbackable callbacks;
    private PhoneNumberHelper phoneNumberHelper = new PhoneNumberHelper("US");
    /**
     * The threshold on distinct addresses in publishNewContactsAddresses; reaching more than this
     * sets the maximum-reached flag.
     */
    private int maxGroupSize = 50;
    private List<GeneralContact> allDbContacts;
    /**
     * When true, no server search runs; suggestions come only from the adapter built in
     * setAllContactsV1 and rebuilt in onItemClick.
     */
    private boolean isV1 = false;
    /**
     * True only while onItemClick runs, so a focus loss caused by the dropdown pick does not
     * collapse the chips.
     */
    private boolean ignoringFocus = false;
    /**
     * Kept in step by the focus listener so that clicks on the chip area redraw and refocus only
     * when the field is not already focused.
     */
    private boolean editFocused = false;
    /**
     * Recorded on key down so backspace removes a chip only when the field was already empty
     * before the key was pressed.
     */
    private boolean emptyOnKeyDown = false;

    public ToEditBox(Context context) {
        super(context);
        init(context);
    }

    public ToEditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToEditBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Null is ignored. A click on the scroll view's blank area redraws every chip, which undoes a
     * collapse, and then focuses the field.
     */
    public void setScrollview(final ScrollView scrollView) {

        if (scrollView == null) {
            return;
        }

        this.scrollView = scrollView;
        this.scrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "scrollView.setOnClickListener");
                if (!editFocused) {
                    updateChips();
                    requestFocus();
                }
            }
        });
    }

    /**
     * Null is ignored and leaves updateChips unable to draw. A click on the chip container behaves
     * like a click on the scroll view.
     */
    public void setChipGroup(final FlexboxLayout chipGroup) {

        if (chipGroup == null) {
            return;
        }

        this.chipGroup = chipGroup;
        this.chipGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "chipGroup.setOnClickListener");
                if (!editFocused) {
                    updateChips();
                    requestFocus();
                }
            }
        });
    }

    public void setNetworkActivity(NetworkMonitorable networkActivity) {
        this.networkActivity = networkActivity;
    }

    public void setCallbacks(ToEditboxCallbackable callbacks) {
        this.callbacks = callbacks;
    }

    public void setMaxGroupSize(int maxGroupSize) {
        this.maxGroupSize = maxGroupSize;
    }

    /**
     * Public api to expose current contacts
     */
    public List<GeneralContact> getObjects() {
        // Returns the live list rather than a copy, so changes made through it skip the chip
        // redraw and the callbacks.
        return contacts;
    }

    /**
     * Public api to add a recipient
     */
    public void addObject(GeneralContact contact) {
        synchronized (contacts) {
            contacts.add(contact);
        }
        updateChips();
        checkContacts();
    }

    /**
     * Public api to replace the recipients whose number matches the given contact.
     */
    public void updateObject(GeneralContact contact) {

        if (contact == null) {
            Log.w(TAG, "Updating contact is null!");
            return;
        }

        // Matching is by substring: a stored number "5551234" matches an update for "15551234".
        // Every match is replaced, and chips and callbacks are not refreshed.
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                GeneralContact tmpContact = contacts.get(i);
                if (tmpContact == null || tmpContact.getContact() == null) {
                    continue;
                }
                String tmpMobileNumber = tmpContact.getContact().getMobileNumber();
                if (tmpMobileNumber != null && contact.getContact().getMobileNumber().contains(tmpMobileNumber)) {
                    contacts.set(i, contact);
                }
            }
        }
    }

    /**
     * Behaves as if the user had typed the name and pressed Enter, so the text is turned into a
     * chip at once.
     */
    public void addText(String name) {
        setText(name);
        createContactCard();
    }

    /**
     * Keeps the full list so that onItemClick can later rebuild the adapter without the contacts
     * already chosen.
     */
    public void setAllContactsV1(List<GeneralContact> allDbContacts) {
        this.allDbContacts = allDbContacts;
        GeneralContactArrayAdapter adapter = new GeneralContactArrayAdapter(getContext(), allDbContacts);
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void setTokenListener(TokenListener listener) {
        this.tokenListener = listener;
    }

    /**
     * Initialize the to edittext field
     *
     * @param context Context
     */
    private void init(Context context) {
        contactController = RoboGuice.getInjector(context).getInstance(Key.get(ExtendedContactController.class, Names.named("extendedContactController")));
        contactLocalController = CommonUtil.getInjectedController(ContactLocalController.class, "contactLocalController", context);
        // Suggestions start from the first character, and a width of -1 makes the dropdown match
        // the anchor's width.
        setThreshold(1);
        setDropDownWidth(-1);
        setDropDownVerticalOffset(40);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            setDropDownHorizontalOffset(-140);
        }
        setOnItemClickListener(this);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.clicked();
                }
            }
        });
        // Read once here, so a later change to the session's V1 flag does not affect this field.
        isV1 = SessionSaver.getInstance(context.getApplicationContext()).isV1();

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change cancels the previous search and starts a new one. Because
                // cancel(true) interrupts the 400 ms sleep, only the last query typed within that
                // window reaches the server.
                String query = s.toString();
                if (!query.isEmpty()) {
                    // search suggestions only outside V1
                    if (!isV1) {
                        if (downloader != null) {
                            downloader.cancel(true);
                        }
                        downloader = new Downloader();
                        downloader.execute(query);
                    }
                } else {
                    // clear previous downloading suggestions
                    if (downloader != null && downloader.getStatus() == AsyncTask.Status.RUNNING) {
                        downloader.cancel(true);
                        if (networkActivity != null) {
                            networkActivity.onEnd();
                        }
                    }
                }
            }
        });

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange(), " + hasFocus);
                editFocused = hasFocus;
                if (hasFocus) {
                    // Gaining focus redraws the full chip list, expanding any collapsed "+N" view.
                    callbacks.clicked();
                    updateChips();
                } else {
                    // On focus loss the chips collapse unless a dropdown pick caused it, and any
                    // leftover text becomes a chip.
                    if (!ignoringFocus) {
                        collapse();
                    }
                    createContactCard();
                }
            }
        });
    }

    /**
     * Clearing the text first runs the empty-text branch of the watcher, which stops a search that
     * is still running.
     */
    private void emptyEditUpdateChips() {
        setText("");
        updateChips();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The text is checked before the key takes effect, because by onKeyUp a delete has already
        // changed it.
        emptyOnKeyDown = getText().toString().isEmpty();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Example: with "a" in the field, the first DEL leaves it empty but removes no chip
        // because the field held text at key down; a second DEL removes the last chip.
        if (getText().toString().isEmpty()) {
            GeneralContact removedContact = null;
            if (keyCode == KeyEvent.KEYCODE_DEL && emptyOnKeyDown) {
                synchronized (contacts) {
                    int length = contacts.size();
                    if (length > 0) {
                        Log.d(TAG, "Removing last chip");
                        removedContact = contacts.get(length - 1);
                        contacts.remove(length - 1);
                    }
                }
                if (removedContact != null) {
                    updateChips();
                    checkContacts();
                    if (tokenListener != null) {
                        tokenListener.onTokenRemoved(removedContact);
                    }
                }
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                createContactCard();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Empty text adds nothing, so repeated Enter presses or focus losses on an empty field create
     * no blank chips.
     */
    private void createContactCard() {
        if (getText().toString().isEmpty()) {
            return;
        }
        GeneralContact newContact = createNewContact(getText().toString());

        // On a local match, the stored contact replaces the one built from the typed text. If the
        // lookup fails, or the text is no number at all, the typed contact is kept.
        String address = phoneNumberHelper.getAddress(newContact.getContact().getAddress());
        try {
            // The address is rebuilt from the "ptn:/" form that createNewContact stored, and no
            // local lookup runs when the helper returns null.
            Contact contact = address == null ? null : contactLocalController.getContactByAddress(address);
            if (contact != null) {
                newContact.setContact(contact);
            }
        } catch (IOException e) {
            Log.e(TAG, "Contact lookup error", e);
        }

        synchronized (contacts) {
            contacts.add(newContact);
        }
        emptyEditUpdateChips();
        checkContacts();
        if (tokenListener != null) {
            tokenListener.onTokenAdded(newContact);
        }
    }

    /**
     * Chips are rebuilt from the whole list each time and inserted at positions 0 to n-1, so this
     * field, the last child of the container, stays at the end. The hint shows only when there are
     * no recipients.
     */
    public void updateChips() {
        Log.d(TAG, "updating chips");
        if (chipGroup == null) {
            Log.w(TAG, "chipGroup isn't exist");
            return;
        }

        if (chipGroup.getChildCount() != 0) {
            removeViewsExceptEdit();
        }
        if (contacts.size() > 0) {
            int pos = 0;
            for (final GeneralContact generalContact : contacts) {
                ExChip chip = createChip(generalContact);
                chipGroup.addView(chip, pos++);
            }
            setHint("");
        } else {
            setHint(R.string.enter_name_or_phonenumber);
        }
        chipGroup.invalidate();

        // Posted so that flex lines exist after layout; when there are none yet, no height sync
        // happens.
        if (scrollView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (chipGroup.getFlexLines().size() == 0) {
                        return;
                    }
                    updateLines();
                }
            });
        }
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        updateLines();
    }

    /**
     * Copies the chip container's height into the scroll view's layout params on a later frame, so
     * the ScrollView grows or shrinks with the chip rows.
     */
    private void updateLines() {
        post(new Runnable() {
            @Override
            public void run() {
                scrollView.getLayoutParams().height = chipGroup.getHeight();
                scrollView.invalidate();
            }
        });
    }

    /**
     * Relies on this field being the container's last child and removes every view before it; with
     * one child, nothing is removed.
     */
    private void removeViewsExceptEdit() {
        int count = chipGroup.getChildCount();
        if (count > 1) {
            chipGroup.removeViews(0, count - 1);
        }
    }

    /**
     * Collapses only when the chips wrap onto more than one line and there are more than two
     * recipients. For example, five contacts on two lines become the first contact's chip plus a
     * "+4" chip. The contacts list is untouched, so updateChips restores the full view.
     */
    private void collapse() {

        List<FlexLine> lines = chipGroup.getFlexLines();

        final int size = contacts.size();
        if (lines.size() > 1 && size > 2) {
            removeViewsExceptEdit();

            ExChip chip = createChip(contacts.get(0));
            chipGroup.addView(chip, 0);

            chip = createCollapseChip(contacts.size() - 1);
            chipGroup.addView(chip, 1);

            scrollView.invalidate();
            post(new Runnable() {
                @Override
                public void run() {
                    updateLines();
                }
            });
        }
    }

    /**
     * The body and the close icon share one listener. The contains check means a second click on a
     * stale chip changes nothing, and remove(Object) drops the first equal entry.
     */
    private ExChip createChip(final GeneralContact generalContact) {
        ExChip chip = new ExChip(getContext(), generalContact);

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean wasRemoved;
                synchronized (contacts) {
                    wasRemoved = contacts.contains(generalContact);
                    if (wasRemoved) {
                        contacts.remove(generalContact);
                    }
                }
                if (wasRemoved) {
                    updateChips();
                    if (tokenListener != null) {
                        tokenListener.onTokenRemoved(generalContact);
                    }
                    checkContacts();
                }
            }
        };
        chip.setOnClickListener(listener);
        chip.setOnCloseIconClickListener(listener);

        return chip;
    }

    private ExChip createCollapseChip(int count) {
        ExChip chip = new ExChip(getContext(), (GeneralContact)null);
        chip.setText("+" + count);
        return chip;
    }

    /**
     * User manually entered this address. So we don't know the name or anything like that.
     */
    private GeneralContact createNewContact(String address) {
        String cleanAddress = cutUnnecessarySymbols(address);
        boolean addressIsPhoneNumber = PhoneNumberUtil.isValidPhoneNumber(cleanAddress, "US");

        final Contact contact = new Contact();
        contact.setMobileNumber(cleanAddress);
        contact.setAddress("ptn:/" + cleanAddress);
        contact.setFirstName("");
        contact.setLastName("");
        contact.setIsNotValid(!addressIsPhoneNumber);
        return new GeneralContact(contact);
    }

    /**
     * Only these five characters are removed; letters, dots and other characters stay in the
     * result.
     */
    private static String cutUnnecessarySymbols(String phoneNumber) {
        if (phoneNumber == null)
            return null;

        // removing such symbols as +,-,space,(,)
        phoneNumber = phoneNumber.replace("+", "");
        phoneNumber = phoneNumber.replace("-", "");
        phoneNumber = phoneNumber.replace(" ", "");
        phoneNumber = phoneNumber.replace("(", "");
        phoneNumber = phoneNumber.replace(")", "");

        return phoneNumber;
    }

    /**
     * Returning "" keeps the picked item's text out of the field; onItemClick turns the pick into
     * a chip instead.
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        return "";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ignoringFocus = true;
        Log.d(TAG, "Selecting contact from dropdown list");
        GeneralContact genContact = (GeneralContact) parent.getItemAtPosition(position);
        if (genContact != null) {
            synchronized (contacts) {
                contacts.add(genContact);
            }
            updateChips();
            checkContacts();

            if (tokenListener != null) {
                tokenListener.onTokenAdded(genContact);
            }
        }

        // In V1, the suggestion adapter is rebuilt from all stored contacts minus those already
        // chosen, each removed by equals.
        if (isV1 && allDbContacts != null) {
            ArrayList<GeneralContact> contactList = new ArrayList<>(allDbContacts);
            for (GeneralContact contact : contacts) {
                contactList.remove(contact);
            }
            GeneralContactArrayAdapter adapter = new GeneralContactArrayAdapter(getContext(), contactList);
            setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        ignoringFocus = false;
    }

    /**
     * Interface for retrieve tokens info
     */
    public interface TokenListener {

        /**
         * Callback on token added
         *
         * @param generalContact - added general contact or group
         */
        void onTokenAdded(GeneralContact generalContact);

        /**
         * Callback on token remove
         *
         * @param generalContact - removed general contact or group
         */
        void onTokenRemoved(GeneralContact generalContact);
    }

    /**
     * Reports invalid contacts to the callbacks and publishes the current recipients
     */
    private void checkContacts() {
        // With no callbacks set, nothing is counted or published, including the address map.
        if (callbacks == null) {
            return;
        }

        int invalidContactsCount = 0;
        synchronized (contacts) {
            for (GeneralContact tmpContact : contacts) {
                if (!tmpContact.isGroup()) {
                    if (tmpContact.getContact().isNotvalid) {
                        invalidContactsCount++;
                    }
                }
            }
        }

        // An empty list or no invalid contacts gives (false, false), some invalid contacts give
        // (true, false), and all invalid gives (false, true). Groups never count as invalid, so a
        // group next to one invalid contact falls in the "some" case.
        if (contacts.size() > 0 && invalidContactsCount == contacts.size()) {
            callbacks.invalidContactExists(false);
            callbacks.allContactsInvalid(true);
        } else if (invalidContactsCount > 0) {
            callbacks.invalidContactExists(true);
            callbacks.allContactsInvalid(false);
        } else {
            callbacks.invalidContactExists(false);
            callbacks.allContactsInvalid(false);
        }
        publishNewContactsAddresses();
    }

    /**
     * When we have new recipients, send them off to the interface.
     */
    private void publishNewContactsAddresses() {
        // This local variable shadows the field but refers to the same live list, and it is
        // iterated here without the lock.
        List<GeneralContact> contacts = getObjects();

        List<Contact> contactList = new ArrayList<>();
        List<SearchedGroup> groupContactList = new ArrayList<>();
        HashMap<String, GeneralContact> alreadyAdd = new HashMap<>();
        int notValidCount = 0, blockedCount = 0, withNameCount = 0, withoutNameCount = 0, optOut = 0;
        // Every group is keyed as "group:/id" in alreadyAdd, but a contact is keyed as
        // "ptn:/number" only when it is deliverable. The counters, however, cover every contact,
        // deliverable or not. A contact counts as named when its first or last name is non-empty.
        for (final GeneralContact generalContact : contacts) {
            if (generalContact.isGroup()) {
                groupContactList.add(generalContact.getGroup());
                alreadyAdd.put("group:/" + generalContact.getGroup().getId(), generalContact);
                continue;
            }

            Contact currContact = generalContact.getContact();
            if (!currContact.isBlocked() && !currContact.isOptOut() && !currContact.isNotValid()) {
                contactList.add(currContact);
                alreadyAdd.put("ptn:/" + currContact.getMobileNumber(), generalContact);
            }

            if (currContact.isNotvalid) {
                notValidCount++;
            }
            if (currContact.isBlocked()) {
                blockedCount++;
            }
            if (currContact.isOptOut()) {
                optOut++;
            }
            if ((currContact.getLastName() != null && !currContact.getLastName().isEmpty()) ||
                    (currContact.getFirstName() != null && !currContact.getFirstName().isEmpty())) {
                withNameCount++;
            } else {
                withoutNameCount++;
            }
        }

        HashMap<String, String> addressToNameMap = new HashMap<>();
        // A lone group maps its group address to its name, and a lone deliverable contact maps its
        // number to its full name. Any other mix expands groups into member numbers, skipping
        // blank numbers, and duplicate numbers share one key. Example: two disjoint groups of 30
        // members give 60 entries, which exceeds the default 50.
        if (groupContactList.size() == 1 && contactList.size() == 0) {
            addressToNameMap.put("group:/" + groupContactList.get(0).getId(), groupContactList.get(0).getName());
        } else if (groupContactList.size() == 0 && contactList.size() == 1) {
            addressToNameMap.put("ptn:/" + contactList.get(0).getMobileNumber(), getFullName(contactList.get(0).getFirstName(), contactList.get(0).getLastName()));
        } else {
            for (Contact item : contactList) {
                if (StringUtils.isNotBlank(item.getMobileNumber())) {
                    addressToNameMap.put("ptn:/" + item.getMobileNumber(), getFullName(item.getFirstName(), item.getLastName()));
                }
            }
            for (SearchedGroup item : groupContactList) {
                for (SearchedGroup.GroupMember currMember : item.getMembers()) {
                    if (StringUtils.isNotBlank(currMember.getMobileNumber())) {
                        addressToNameMap.put("ptn:/" + currMember.getMobileNumber(), currMember.getFullName());
                    }
                }
            }
        }

        boolean maximumReached = addressToNameMap.size() > maxGroupSize;
        if (callbacks != null) {
            callbacks.maximumContactsReached(maximumReached);
            callbacks.onContactsSelected(addressToNameMap, alreadyAdd, notValidCount, blockedCount, withNameCount, withoutNameCount, optOut);
        }
    }

    /**
     * Format name of searched user
     */
    private String getFullName(String firstName, String lastName) {
        String fullName = "";

        if (firstName != null && !firstName.isEmpty() && !StringUtils.isBlank(firstName)) {
            fullName += firstName;
        }

        if (lastName != null && !lastName.isEmpty() && !StringUtils.isBlank(lastName)) {
            fullName += " ";
            fullName += lastName;
        }
        return fullName;
    }

    /**
     * Starts the network indicator on the UI thread, sleeps and searches in the background, drops
     * results already chosen, then installs the remaining suggestions as the adapter.
     */
    private class Downloader extends AsyncTask<String, Void, List<GeneralContact>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (networkActivity != null) {
                networkActivity.onStart();
            }
        }

        @Override
        protected List<GeneralContact> doInBackground(String... query) {
            if (query == null || query.length == 0 || query[0] == null || query[0].isEmpty()) {
                return null;
            }

            try {
                // An interrupt here, from cancel(true), returns null without contacting the
                // server.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                return null;
            }

            ArrayList<GeneralContact> result = searchContacts(query[0]);
            ArrayList<GeneralContact> correctResult = new ArrayList<>();
            if (result != null) {
                for (GeneralContact tmpContact : result) {
                    boolean alreadyAdd = false;

                    // Groups are never filtered out. A contact suggestion is dropped when a chosen
                    // non-group contact has exactly the same address; the list is read under its
                    // lock because the UI thread changes it.
                    if (!tmpContact.isGroup()) {
                        String tmpContactAddress = tmpContact.getContact().address;
                        synchronized (contacts) {
                            for (GeneralContact generalContact : contacts) {
                                if (generalContact.isGroup()) {
                                    continue;
                                }
                                String address = generalContact.getContact().getAddress();
                                if (address != null && address.equals(tmpContactAddress)) {
                                    alreadyAdd = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!alreadyAdd) {
                        correctResult.add(tmpContact);
                    }
                }
            }

            // index each suggestion and record the size of the list
            for (int i = 0; i < correctResult.size(); i++) {
                correctResult.get(i).setIndex(i);
            }
            // The list size is stored statically on GeneralContact, so it reflects only the most
            // recent search.
            GeneralContact.setListSize(correctResult.size());

            return correctResult;
        }

        @Override
        protected void onPostExecute(List<GeneralContact> res) {
            super.onPostExecute(res);
            GeneralContactArrayAdapter adapter = new GeneralContactArrayAdapter(getContext(), res);
            setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (networkActivity != null) {
                networkActivity.onEnd();
            }
        }

        /**
         * Both searches pass the same query with arguments 0 and 30. Contacts and groups are each
         * sorted descending by their natural order, with contacts placed before groups. Any
         * exception is logged and returns null, which doInBackground treats as no results.
         */
        private ArrayList<GeneralContact> searchContacts(final String query) {
            try {
                String sessionKey = SessionSaver.getInstance(getContext().getApplicationContext()).getSessionKey();

                Set<com.valdetec.webclient2.dto.Contact> searchedContact = contactController.searchContacts(getContext(), sessionKey, query, 0, 30);
                Set<SearchedGroup> searchedGroup = contactController.searchGroups(getContext(), sessionKey, query, 0, 30);
                List<GeneralContact> generalContacts = new ArrayList<>();

                List<GeneralContact> contactList = new ArrayList<>();
                if (searchedContact != null) {
                    for (com.valdetec.webclient2.dto.Contact item : searchedContact) {
                        contactList.add(new GeneralContact(DtoConversionUtilities.convertContact(getContext(), item)));
                    }
                }
                // descending order
                Collections.sort(contactList, Collections.reverseOrder());

                List<GeneralContact> groupList = new ArrayList<>();
                if (searchedGroup != null) {
                    for (SearchedGroup item : searchedGroup) {
                        groupList.add(new GeneralContact(item));
                    }
                }
                // descending order
                Collections.sort(groupList, Collections.reverseOrder());

                generalContacts.addAll(contactList);
                generalContacts.addAll(groupList);

                if (generalContacts.isEmpty() && callbacks != null) {
                    // This callback runs on the background thread, not the UI thread.
                    callbacks.noSearchResult();
                }

                // The cast holds because generalContacts was created as an ArrayList.
                return (ArrayList<GeneralContact>) generalContacts;
            } catch (Exception e) {
                Log.e("SEARCH_CONTACT", "Error searching contact:" + e.toString());
                return null;
            }
        }
    }
}
