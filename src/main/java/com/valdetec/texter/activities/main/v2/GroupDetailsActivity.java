/*
 * Shows a group conversation's details: its name, its member count and a list of members that each
 * open a contact screen. onCreate decrypts a conversation fingerprint from the launching intent,
 * looks up the stored conversation and prefers its JSON contact list over any member list passed
 * in the intent. onResume, which runs after onCreate and again on every return, re-derives the
 * group name and rebuilds the member list from local contact records. A rename from
 * GroupDetailsEditActivity reaches onActivityResult, which sets groupName before the following
 * onResume shows it. Tapping a member opens either the contact details screen or, for a member
 * flagged as unable to receive messages, the contact edit screen.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.adapters.CustomContactItemClickListener;
import com.valdetec.texter.activities.main.v2.adapters.GroupMembersAdapter;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.skin.RoundedImageView;
import com.valdetec.texter.skin.ValdetecUnreadCounterView;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.MobileSdkHelperKt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

public class GroupDetailsActivity extends AbstractContactActivity implements View.OnClickListener, CustomContactItemClickListener {
    private static final String TAG = GroupDetailsActivity.class.getSimpleName();

    /**
     * Intent extra holding a serializable List<Contact>, used only when no stored conversation is
     * found for the fingerprint.
     */
    public static final String GROUP_CONTACTS = "group_contacts";

    /**
     * These keys are package-private so GroupDetailsEditActivity can read the encrypted extras
     * that openEditPage writes under them.
     */
    static final String GROUP_ID = "GROUP_ID";
    static final String GROUP_NAME = "GROUP_NAME";
    static final String GROUP_MEMBERS = "GROUP_MEMBERS";

    private ValdetecUnreadCounterView unreadCount;

    /**
     * Null when the intent has no fingerprint or the lookup finds nothing; openEditPage then sends
     * no conversation extras.
     */
    private Conversation conversation;
    /**
     * Cached display name; once it is non-blank, getGroupName returns it without looking it up
     * again, and an edit result overwrites it.
     */
    private String groupName;
    private RoundedImageView contactDetailAvatar;
    private TextView userName, userNumber;

    private String fingerprint;
    /**
     * Defaults to true when the launching intent lacks the extra; when true, members are checked
     * in onResume and onItemClick may route to the edit screen.
     */
    private boolean isContactInfoMissing;
    private List<Contact> groupConversationContacts;
    /**
     * Maps a member address to true when canSendMessage fails for that member alone; entries
     * persist across onResume calls and are never removed.
     */
    private Map<String, Boolean> contactsValidationResultMap = new HashMap<>();

    GroupMembersAdapter groupMembersAdapter;
    private RecyclerView groupMembersListView;
    /**
     * Request code for the edit screen, matched in onActivityResult.
     */
    public static final int REQUEST_GROUP_EDIT = 5876;
    @Named("conversationLocalController")
    @Inject
    @Singleton
    private ConversationLocalController conversationLocalController;

    @Named("contactLocalController")
    @Inject
    @Singleton
    private ContactLocalController contactLocalController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_details_page_no_send_button);

        View parent = findViewById(R.id.info_top);
        groupMembersListView = findViewById(R.id.group_members_list);

        TextView title = findViewById(R.id.item_contact_detail_title);
        ImageView backButton = findViewById(R.id.item_contact_detail_back);
        unreadCount = findViewById(R.id.item_unread_counter);
        ImageView editButton = findViewById(R.id.item_contact_detail_edit);
        contactDetailAvatar = parent.findViewById(R.id.item_contact_detail_avatar);
        contactDetailAvatar.setImageResource(R.drawable.group_big_default);
        Button sendMessage = parent.findViewById(R.id.item_contact_detail_send_message);
        userName = parent.findViewById(R.id.item_contact_detail_title);
        userNumber = parent.findViewById(R.id.item_contact_detail_more_info);
        // The member-count line is disabled; it is never clicked, only filled by
        // setGroupDetailViews.
        userNumber.setEnabled(false);

        backButton.setOnClickListener(this);
        sendMessage.setOnClickListener(this);
        editButton.setOnClickListener(this);
        contactDetailAvatar.setOnClickListener(this);
        userName.setOnClickListener(this);
        // A long press copies the displayed group name to the clipboard as plain text and confirms
        // with a toast.
        userName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", userName.getText());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(GroupDetailsActivity.this, "Copied", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        title.setText(R.string.group_details_label);

        // Unread badge comes from shared preferences, showing 0 when nothing is stored yet.
        setUnreadNumber(getSharedPreferences("convers_data", MODE_PRIVATE).getInt("UNREAD", 0));

        Intent params = getIntent();
        if (params != null) {
            fingerprint = Cryptographer.getInstance().decrypt(params.getStringExtra("CONV_FINGERPRINT"));
            groupConversationContacts = (List<Contact>) params.getSerializableExtra(GROUP_CONTACTS);
            // Reads the same intent that getIntent() returned above; a missing extra counts as
            // "info missing".
            isContactInfoMissing = getIntent().getBooleanExtra("IS_CONTACT_INFO_MISSING", true);
        }

        try {
            if (fingerprint != null) {
                // The lookup can throw IOException, which the catch below logs and reports to
                // Crashlytics, leaving conversation null.
                conversation = conversationLocalController.getConversationByFingerprint(fingerprint);
            }
            if (conversation != null) {
                // The stored conversation's contacts JSON replaces any list from the intent;
                // Arrays.asList gives a fixed-size list, which is only read later.
                groupConversationContacts = Arrays.asList(new Gson().fromJson(conversation.contacts, Contact[].class));
                firebaseAnalyticsLogEvent(TAG, "GroupDetails__View", AnalyticsHelper.createBundleGroupDetails(groupConversationContacts.size()));
            } else if (groupConversationContacts != null && groupConversationContacts.size() > 0) {
                // Without a stored conversation there are no conversation extras to hand to the
                // edit screen, so the edit button is hidden.
                editButton.setVisibility(View.GONE);
                firebaseAnalyticsLogEvent(TAG, "GroupDetails__View", AnalyticsHelper.createBundleGroupDetails(groupConversationContacts.size()));
            } else {
                // Neither source gave members; groupConversationContacts stays null and onResume
                // then skips building the list.
                Log.i(TAG, "Conversation is null!!!!");
                FirebaseCrashlytics.getInstance().recordException(new Exception("Conversation is null in group details!"));
            }

        } catch (IOException e) {
            Log.e(TAG, "error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        showBannerIfNoConnection();
    }

    private void setGroupDetailViews(List<Contact> contactsGroup, Map<String, Boolean> contactsValidationResultMap) {
        // Plural resource picks the wording from the count, e.g. 3 contacts yields the "other"
        // form filled with 3.
        userNumber.setText(getResources().getQuantityString(R.plurals.member, contactsGroup.size(), contactsGroup.size()));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        groupMembersListView.setLayoutManager(layoutManager);

        // A new adapter is built on every call; the validation map may be null when members were
        // not checked.
        groupMembersAdapter = new GroupMembersAdapter(contactsGroup, contactsValidationResultMap, this, getActivityHelper(), this);
        groupMembersListView.setAdapter(groupMembersAdapter);
    }

    /**
     * Each contact is checked on its own through a reused one-element list, so one member that
     * cannot receive messages does not mark the others. The field map is filled and returned, so
     * the adapter and onItemClick read the same map.
     */
    private Map<String, Boolean> getContactsValidationMap(List<Contact> contactList) {
        List<Contact> singleContactList = new ArrayList<>();
        for (Contact contact : contactList) {
            singleContactList.clear();
            singleContactList.add(contact);
            contactsValidationResultMap.put(contact.getAddress(), !MobileSdkHelperKt.canSendMessage(singleContactList));
        }
        return contactsValidationResultMap;
    }

    private void addToContactList(List<Contact> contactList, String address) {

        Contact addContact = null;
        try {
            // On an IOException the trace is printed and null is handed to CommonUtil together
            // with the address.
            addContact = contactLocalController.getContactByAddress(address);
        } catch (IOException e) {
            e.printStackTrace();
        }
        CommonUtil.addExistingOrEmptyContactToContactList(contactList, addContact, address);
    }

    /**
     * Rebuilds the member list from the locally stored contacts so that names changed by the user are shown.
     *
     * @param contactsGroup
     * @param isNeedToValidateContact
     */
    private void setGroupDetailViewsWithUpdatedContacts(List<Contact> contactsGroup, boolean isNeedToValidateContact) {
        // Only each member's address is carried over; the rest of each entry comes from the local
        // contact store via addToContactList.
        final List<Contact> updatedContacts = new ArrayList<>();
        for (Contact contact : contactsGroup) {
            addToContactList(updatedContacts, contact.address);
        }

        // When validation is skipped, the field map stays empty, so onItemClick always opens the
        // plain details screen.
        if (isNeedToValidateContact) {
            setGroupDetailViews(updatedContacts, getContactsValidationMap(updatedContacts));
        } else {
            setGroupDetailViews(updatedContacts, null);
        }
    }

    private void closeActivity() {
        // The keyboard is hidden through the focused view's window token before finishing; with no
        // focused view this step is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        finish();
    }

    private void openEditPage() {

        Intent intent = new Intent(this, GroupDetailsEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // groupName is only set after getGroupName ran in onResume or after an edit result, so the
        // extra may be absent.
        if (groupName != null) {
            intent.putExtra(GROUP_NAME, Cryptographer.getInstance().encrypt(groupName));
        }

        if (conversation != null) {
            // All conversation values are sent encrypted; GroupDetailsEditActivity decrypts them
            // under the same keys, with groupId going through encryptLong.
            intent.putExtra("CONV_FINGERPRINT", Cryptographer.getInstance().encrypt(conversation.fingerprint));
            intent.putExtra(GROUP_ID, Cryptographer.getInstance().encryptLong(conversation.groupId));
            intent.putExtra(GROUP_MEMBERS, Cryptographer.getInstance().encrypt(conversation.contacts));
            intent.putExtra("CONTACT_ADDRESS", Cryptographer.getInstance().encrypt(conversation.address));
        }

        // The result comes back in onActivityResult under REQUEST_GROUP_EDIT.
        startActivityForResult(intent, REQUEST_GROUP_EDIT);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_contact_detail_title:
                // Name and avatar taps only log an analytics event.
                firebaseAnalyticsLogEvent(TAG, "GroupDetails__Name_Tap");
                break;
            case R.id.item_contact_detail_avatar:
                firebaseAnalyticsLogEvent(TAG, "GroupDetails__Avatar_Tap");
                break;
            case R.id.item_contact_detail_edit:
                firebaseAnalyticsLogEvent(TAG, "GroupDetails__Edit_Tap");
                openEditPage();
                break;
            case R.id.item_contact_detail_back:
                firebaseAnalyticsLogEvent(TAG, "GroupDetails__Back_Tap");
                closeActivity();
                break;
            case R.id.item_contact_detail_send_message:
                // Send-message simply returns to the previous screen, without an analytics event.
                closeActivity();
                break;
            default:
                break;
        }
    }

    protected String getGroupName(Conversation conversation) {

        // Resolution order: the cached groupName, then the contact name converter applied to the
        // conversation address, then the conversation's stored groupName, then the "unnamed group"
        // string. For example, if the converter throws and conversation.groupName is "Team",
        // "Team" is cached and returned.
        if (StringUtils.isBlank(groupName)) {
            try {
                String address = conversation.address;
                groupName = getActivityHelper().getContactNameConverter().convert(address);
            } catch (Exception e) {
                // A converter failure is logged only; the code falls through to the stored group
                // name.
                Log.e(TAG, "Error converting group name");
            }
            if (StringUtils.isBlank(groupName)) {
                groupName = conversation.groupName;
            }
        }
        // The fallback string is returned but not cached, so a later call tries the lookups again.
        return StringUtils.isNotBlank(groupName) ? groupName : getString(R.string.unnamed_group);
    }


    @Override
    public void onItemClick(View view, Contact contact) {
        firebaseAnalyticsLogEvent(TAG, "GroupDetails__Contact_Tap");
        if (contact != null) {
            try {
                // A tapped member missing from the local store is inserted first, because the next
                // screen receives only the encrypted address; insert errors are logged and
                // navigation still happens.
                if (contactLocalController.getContactByAddress(contact.address) == null)
                    contactLocalController.insert(contact);
            } catch (Exception e) {
                Log.e(TAG, "error", e);
            }

            // Example: with isContactInfoMissing true and a map {A: true, B: false}, tapping A
            // opens the edit screen and tapping B opens details. An address absent from the map
            // also opens details.
            if (isContactInfoMissing && contactsValidationResultMap.size() > 0) {
                Boolean isInvalid = contactsValidationResultMap.get(contact.getAddress());
                if (isInvalid != null && isInvalid) {
                    firebaseAnalyticsLogEvent(TAG, "GroupDetails__MissingContactDetails_Tap");
                    openContactDetailsEditActivity(this, contact);
                } else {
                    openContactDetailsActivity(this, contact);
                }
            } else {
                openContactDetailsActivity(this, contact);
            }
        }
    }

    /**
     * Public and static so it can be started from any Context; only the encrypted address is
     * passed.
     */
    public static void openContactDetailsActivity(Context context, Contact contact) {
        Intent intent = new Intent(context, ContactDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (contact != null) {
            intent.putExtra("CONTACT_ADDRESS", Cryptographer.getInstance().encrypt(contact.address));
        }
        context.startActivity(intent);
    }

    private void openContactDetailsEditActivity(Context context, Contact contact) {
        Intent intent = new Intent(this, ContactDetailsEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (contact.address != null) {
            intent.putExtra("CONTACT_ADDRESS", Cryptographer.getInstance().encrypt(contact.address));
        }
        // FOR_VALIDATION marks this launch of the contact edit screen as coming from the member
        // check.
        intent.putExtra("FOR_VALIDATION",true);
        context.startActivity(intent);
    }


    @Override
    public void setUnreadNumber(int unreadNumber) {
        unreadCount.setText(String.valueOf(unreadNumber));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the name cache makes contacts and groups renamed elsewhere show their current
        // names on each return.
        getActivityHelper().getContactNameConverter().clearCache();
        if (conversation != null) {
            userName.setText(getGroupName(conversation));
        } else {
            userName.setText(getString(R.string.unnamed_group));
        }
        if (groupConversationContacts != null) {
            // Rebuilt on every resume so edits to member contacts made in the screens opened from
            // here appear on return.
            setGroupDetailViewsWithUpdatedContacts(groupConversationContacts, isContactInfoMissing);
        }

        if (groupMembersAdapter != null) {
            groupMembersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_GROUP_EDITED carries data, under "group_name"; the name is decrypted into
        // groupName, which the onResume that follows displays.
        if (requestCode == REQUEST_GROUP_EDIT && resultCode == GroupDetailsEditActivity.RESULT_GROUP_EDITED) {
            getActivityHelper().getContactNameConverter().clearCache();
            groupName = Cryptographer.getInstance().decrypt(data.getStringExtra("group_name"));
        }
    }
}
