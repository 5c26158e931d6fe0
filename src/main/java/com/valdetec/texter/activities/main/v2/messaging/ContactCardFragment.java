/*
 * Works in two modes chosen by whether the fingerprint argument is blank. newInstance packs every
 * value into the arguments bundle, onCreate copies them into fields, and onCreateView builds
 * either the recipient picker or the header of an existing conversation. In picker mode this
 * fragment is the picker's callback: onContactsSelected stores the five recipient counts and
 * passes the chosen addresses to the listener. In conversation mode bindConversation parses the
 * contacts JSON, fills the same counts and binds the name, number and photo, and a tap on the
 * header may open a details screen. The count getters return whichever source last set the counts.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.ContactDetailsActivity;
import com.valdetec.texter.activities.main.v2.GroupDetailsActivity;
import com.valdetec.texter.activities.main.v2.fragments.AbstractTexterFragment;
import com.valdetec.texter.activities.main.v2.loader.GlideLoader;
import com.valdetec.texter.activities.main.v2.store.CapabilityManager;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.GeneralContact;
import com.valdetec.texter.skin.ValdetecRoundImageView;
import com.valdetec.texter.skin.chips.NetworkMonitorable;
import com.valdetec.texter.skin.chips.ToEditScrollLayout;
import com.valdetec.texter.skin.chips.ToEditboxCallbackable;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Top of the messages screen. For an existing conversation it shows who the conversation is with
 * and opens the contact or group details on tap; for a new one it hosts the recipient picker and
 * reports each change of recipients to the listener.
 */
public class ContactCardFragment extends AbstractTexterFragment implements ToEditboxCallbackable {

    /**
     * Tag for log lines and for the analytics events sent from this fragment.
     */
    private static final String TAG = ContactCardFragment.class.getSimpleName();

    private String firstName;
    private String lastName;
    private String groupName;
    private String contactList;
    /**
     * A multiple-recipient address turns the card into a group card; a single address starting
     * with "ptn" is shown beautified.
     */
    private String address;
    /**
     * A blank value marks a new conversation (see isNewConversation); for a group it is also what
     * the group details screen receives, encrypted.
     */
    private String fingerprint;
    private String textToNumber;
    private boolean showBackButton;
    /**
     * When false, a header tap is still logged but opens nothing.
     */
    private boolean openDetailsOnClick;
    /**
     * Sent to either details screen, under a different extra name for each.
     */
    private boolean contactInfoMissing;

    /**
     * May stay null; selections are then only counted, not reported.
     */
    private IOnContactSelectedListener onContactSelectedListener;
    /**
     * Assigned in onCreateView and used by the search callbacks to show and hide the spinner.
     */
    private View searchProgress;

    /**
     * Recipient counts for the send analytics: from the picker in a new conversation, from the
     * conversation's contacts otherwise.
     */
    private int invalidContacts;
    private int blockedContacts;
    private int namedContacts;
    private int unnamedContacts;
    private int optoutContacts;

    /**
     * Fragments are recreated through this no-argument constructor, so all state has to come from
     * the arguments bundle.
     */
    public ContactCardFragment() {
    }

    /**
     * contactList is the conversation's contacts as JSON; textToNumber holds numbers, comma
     * separated, to start a new conversation with.
     */
    public static ContactCardFragment newInstance(String firstName, String lastName, String groupName,
                                                  String commaDelimitedContactList, String contactList,
                                                  String address, String fingerprint, String textToNumber,
                                                  boolean showBackButton, boolean openDetailsOnClick) {
        // Each key here must match the one onCreate reads back.
        ContactCardFragment fragment = new ContactCardFragment();
        Bundle args = new Bundle();
        args.putString("firstName", firstName);
        args.putString("lastName", lastName);
        args.putString("groupName", groupName);
        args.putString("commaDelimitedContactList", commaDelimitedContactList);
        args.putString("contactList", contactList);
        args.putString("address", address);
        args.putString("fingerprint", fingerprint);
        args.putString("textToNumber", textToNumber);
        args.putBoolean("showBackButton", showBackButton);
        args.putBoolean("openDetailsOnClick", openDetailsOnClick);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A listener set here wins over the host activity, because onAttach fills in only a null
     * listener.
     */
    public void setOnContactSelectedListener(IOnContactSelectedListener onContactSelectedListener) {
        this.onContactSelectedListener = onContactSelectedListener;
    }

    /**
     * Passed on to the details screen, which then checks the contacts for missing information.
     */
    public void setContactInfoMissing(boolean contactInfoMissing) {
        this.contactInfoMissing = contactInfoMissing;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment restored by the FragmentManager reports to its host again.
        if (onContactSelectedListener == null && context instanceof IOnContactSelectedListener) {
            onContactSelectedListener = (IOnContactSelectedListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field keeps its default: the fingerprint is null, so the card
        // opens in new-conversation mode, and both flags are false.
        Bundle args = getArguments();
        if (args != null) {
            firstName = args.getString("firstName");
            lastName = args.getString("lastName");
            groupName = args.getString("groupName");
            contactList = args.getString("contactList");
            address = args.getString("address");
            fingerprint = args.getString("fingerprint");
            textToNumber = args.getString("textToNumber");
            showBackButton = args.getBoolean("showBackButton");
            openDetailsOnClick = args.getBoolean("openDetailsOnClick");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_card, container, false);

        View backButton = view.findViewById(R.id.contact_card_back);
        backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event name depends on the mode, so back taps on a new message and on a
                // conversation are counted apart.
                firebaseAnalyticsLogEvent(TAG, isNewConversation() ? "NewMessage__Back_Tap" : "Conversation__Back_Tap");
                FragmentActivity activity = getLifecycleActivity();
                // The abandon event is logged only when the host is MessagesActivity; the null
                // check covers a fragment that is no longer attached.
                if (activity instanceof MessagesActivity) {
                    ((MessagesActivity) activity).firebaseLogEventMessageAbandon();
                }
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        TextView nameView = view.findViewById(R.id.contact_card_name);
        TextView numberView = view.findViewById(R.id.contact_card_number);
        ValdetecRoundImageView faceView = view.findViewById(R.id.contact_card_face);
        ToEditScrollLayout toEditLayout = view.findViewById(R.id.contact_card_to_edit);
        searchProgress = view.findViewById(R.id.contact_card_search_progress);
        // Stays hidden until the picker reports that a search has started.
        searchProgress.setVisibility(View.GONE);

        if (isNewConversation()) {
            nameView.setText(R.string.new_text);
            numberView.setVisibility(View.GONE);
            faceView.setVisibility(View.GONE);

            toEditLayout.setVisibility(View.VISIBLE);
            toEditLayout.setCallbacks(this);
            // The picker enforces this limit and calls maximumContactsReached when it is hit.
            toEditLayout.setMaxGroupSize(CapabilityManager.getMaxGroupSize(getContext()));
            // The spinner shows while a recipient search runs.
            toEditLayout.setNetworkActivity(new NetworkMonitorable() {
                @Override
                public void onStart() {
                    searchProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEnd() {
                    searchProgress.setVisibility(View.GONE);
                }
            });
            // Runs only on first creation, so a recreated fragment does not seed the numbers a
            // second time.
            if (savedInstanceState == null && StringUtils.isNotBlank(textToNumber)) {
                // Posted: the activity takes recipients only once it is started.
                toEditLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, "12,, 34 " splits into "12", "" and " 34 "; the blank part
                        // is skipped and the others go in as "12" and "34".
                        for (String number : textToNumber.split(",")) {
                            if (StringUtils.isNotBlank(number)) {
                                toEditLayout.addText(number.trim());
                            }
                        }
                    }
                });
            }
        } else {
            toEditLayout.setVisibility(View.GONE);
            // Binding also recomputes the recipient counts from the contact list.
            bindConversation(nameView, numberView, faceView);
            view.findViewById(R.id.contact_card_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firebaseAnalyticsLogEvent(TAG, "Conversation__NavigationBar_Tap");
                    // The tap event is logged every time; details open only when the flag is set.
                    if (openDetailsOnClick) {
                        openDetails();
                    }
                }
            });
        }

        return view;
    }

    private boolean isNewConversation() {
        return StringUtils.isBlank(fingerprint);
    }

    private boolean isGroup() {
        return TexterStringUtil.isMultipleRecipientAddress(address);
    }

    /**
     * Group: its name, member count and the group icon. Contact: the stored name, else the name
     * the conversation came with, else the number, with the number and photo below.
     */
    private void bindConversation(TextView nameView, TextView numberView, ValdetecRoundImageView faceView) {
        Contact[] contacts = parseContacts();
        countContacts(contacts);

        if (isGroup()) {
            String name = groupName;
            if (StringUtils.isBlank(name)) {
                // An unnamed group is shown with a different placeholder text for V1 sessions than
                // for other sessions.
                name = getString(SessionSaver.getInstance(getContext()).isV1() ? R.string.multiple_recipients : R.string.unnamed_group);
            }
            nameView.setText(name);
            // The count comes from the parsed contacts, so an empty list or JSON that fails to
            // parse shows 0 members.
            numberView.setText(getResources().getQuantityString(R.plurals.member, contacts.length, contacts.length));
            faceView.setImageResource(R.drawable.group_icon);
            return;
        }

        // Only addresses starting with "ptn" are reformatted; any other address is shown as it is,
        // and null stays null.
        String number = address != null && address.startsWith("ptn") ? TexterStringUtil.beautifyPhoneNumber(address) : address;
        String name = getActivityHelper().getContactNameConverter().convert(address, null);
        if (StringUtils.isBlank(name)) {
            // Both parts are trimmed, joined with a space and trimmed again: first "Ann" with a
            // null last name gives "Ann"; two blank parts give "", so the number is shown instead.
            name = StringUtils.trimToEmpty(StringUtils.trimToEmpty(firstName) + " " + StringUtils.trimToEmpty(lastName));
        }
        if (StringUtils.isBlank(name)) {
            // With no name the number takes the name line and the second line is hidden rather
            // than repeating it.
            nameView.setText(number);
            numberView.setVisibility(View.GONE);
        } else {
            nameView.setText(name);
            numberView.setText(number);
        }
        if (address != null) {
            // The same default picture is given for both of the loader's drawable arguments, and
            // 100 is passed as the size argument.
            GlideLoader.getInstance(getContext().getApplicationContext()).loadContactImage(Glide.with(this), address,
                    R.drawable.profile_pic_default_user, R.drawable.profile_pic_default_user, 100, false, faceView);
        }
    }

    private Contact[] parseContacts() {
        // A blank list yields no contacts, so all five counts are 0.
        if (StringUtils.isBlank(contactList)) {
            return new Contact[0];
        }
        try {
            // The JSON is read as an array of web client contacts and each one is converted to the
            // app's Contact type.
            com.valdetec.webclient2.dto.Contact[] dtoContacts = new Gson().fromJson(contactList, com.valdetec.webclient2.dto.Contact[].class);
            Contact[] contacts = new Contact[dtoContacts.length];
            for (int i = 0; i < dtoContacts.length; i++) {
                contacts[i] = DtoConversionUtilities.convertContact(getContext(), dtoContacts[i]);
            }
            return contacts;
        } catch (Exception e) {
            Log.e(TAG, "Parsing contacts error", e);
            return new Contact[0];
        }
    }

    private void countContacts(Contact[] contacts) {
        // Reset first so that binding twice does not add the counts up.
        invalidContacts = blockedContacts = namedContacts = unnamedContacts = optoutContacts = 0;
        for (Contact contact : contacts) {
            // The invalid, blocked and opt-out flags are counted independently, so one contact can
            // raise several of these counts.
            if (contact.isNotValid()) invalidContacts++;
            if (contact.isBlocked()) blockedContacts++;
            if (contact.isOptOut()) optoutContacts++;
            // Named and unnamed split the list between them: a contact is named if either name
            // part is non-blank, so named plus unnamed always equals the number of contacts.
            if (StringUtils.isNotBlank(contact.getFirstName()) || StringUtils.isNotBlank(contact.getLastName())) {
                namedContacts++;
            } else {
                unnamedContacts++;
            }
        }
    }

    private void openDetails() {
        FragmentActivity activity = getLifecycleActivity();
        // Nothing opens once the fragment has no activity.
        if (activity == null) {
            return;
        }
        Intent intent;
        // A group is identified by its encrypted fingerprint and a single contact by its encrypted
        // address.
        if (isGroup()) {
            intent = new Intent(activity, GroupDetailsActivity.class);
            intent.putExtra("CONV_FINGERPRINT", Cryptographer.getInstance().encrypt(fingerprint));
            intent.putExtra("IS_CONTACT_INFO_MISSING", contactInfoMissing);
        } else {
            intent = new Intent(activity, ContactDetailsActivity.class);
            intent.putExtra("CONTACT_ADDRESS", Cryptographer.getInstance().encrypt(address));
            intent.putExtra("FOR_VALIDATION", contactInfoMissing);
        }
        // If the details screen is already in the task, the activities above it are cleared and
        // that instance gets the intent instead of a second copy opening.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * These getters report the counts from the picker for a new conversation, or from the parsed
     * contacts for an existing one.
     */
    public int getInvalidContacts() {
        return invalidContacts;
    }

    public int getBlockedContacts() {
        return blockedContacts;
    }

    public int getNamedContacts() {
        return namedContacts;
    }

    public int getUnnamedContacts() {
        return unnamedContacts;
    }

    public int getOptoutContacts() {
        return optoutContacts;
    }

    // ToEditboxCallbackable

    /**
     * numbers holds only sendable addresses; the counts come in the order the picker sends them:
     * invalid, blocked, named, unnamed, opted out.
     */
    @Override
    public void onContactsSelected(HashMap<String, String> numbers, HashMap<String, GeneralContact> contacts,
                                   int invalidCount, int blockedCount, int namedCount, int unnamedCount, int optoutCount) {
        // Picker counts overwrite any earlier values; they are kept even when no listener is set.
        invalidContacts = invalidCount;
        blockedContacts = blockedCount;
        namedContacts = namedCount;
        unnamedContacts = unnamedCount;
        optoutContacts = optoutCount;

        if (onContactSelectedListener != null) {
            // Only the address keys are passed on, together with the contacts map; the third
            // argument is always null here.
            onContactSelectedListener.onContactSelected(numbers.keySet(), contacts, null);
        }
    }

    /**
     * Invalid numbers are already marked on their chips and never reach the listener.
     */
    @Override
    public void invalidContactExists(boolean valid) {
    }

    @Override
    public void allContactsInvalid(boolean allInvalid) {
    }

    @Override
    public void clicked() {
        firebaseAnalyticsLogEvent(TAG, "NewMessage__ToField_Tap");
    }

    @Override
    public void maximumContactsReached(boolean maxReached) {
        // Logged only when the limit is reached, not when it is no longer reached.
        if (maxReached) {
            firebaseAnalyticsLogEvent(TAG, "NewMessage__Over_50_Contacts");
        }
    }

    /**
     * Called on the search thread.
     */
    @Override
    public void noSearchResult() {
        firebaseAnalyticsLogEvent(TAG, "NewMessage__NoSearchResult");
    }
}
