/*
 * Lets the user rename a group. onCreate decrypts the group id, name, member JSON, fingerprint and
 * address that GroupDetailsActivity.openEditPage sent and prefills the name field. Saving a
 * changed, non-empty name publishes "/group/save/name" with those values and returns the new name
 * encrypted under "group_name" with RESULT_GROUP_EDITED. Saving with no change, the back button or
 * system back without edits returns RESULT_GROUP_CANCELLED; back with pending edits first asks
 * through a discard dialog.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.skin.ValdetecEditText;
import com.valdetec.texter.skin.ValdetecUnreadCounterView;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.URLSpanNoUnderline;
import com.valdetec.webclient2.dto.Contact;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class GroupDetailsEditActivity extends AbstractContactActivity implements View.OnClickListener {
    private static final String TAG = GroupDetailsActivity.class.getSimpleName();
    /**
     * Custom result codes; GroupDetailsActivity only reacts to RESULT_GROUP_EDITED and ignores
     * RESULT_GROUP_CANCELLED.
     */
    static final int RESULT_GROUP_EDITED = 345; // group is edited
    static final int RESULT_GROUP_CANCELLED = 678;

    public ImageView backButton;
    public TextView visitWebApp;
    public TextView title;
    public ImageView editButton;
    public ValdetecUnreadCounterView unreadCount;
    public ValdetecEditText editGroupName;
    public TextView saveButton;

    private long groupId;
    private String groupName;
    private String groupContacts;
    private String address;
    private String fingerprint;
    /**
     * Stays null when the members JSON cannot be parsed, and is still passed to publish on save.
     */
    Contact[] contactsArray;

    @Named("contactLocalController")
    @Inject
    @Singleton
    private ContactLocalController contactLocalController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_details_page_edit);
        firebaseAnalyticsLogEvent(TAG, "EditGroupDetails__View");

        title = this.findViewById(R.id.item_contact_detail_title);

        editGroupName = this.findViewById(R.id.group_name_edit);

        visitWebApp = this.findViewById(R.id.edit_group_text_link);
        // Makes the link in the text clickable; the span helper removes underlines and runs the
        // callback, which logs an analytics event on tap.
        visitWebApp.setMovementMethod(LinkMovementMethod.getInstance());
        URLSpanNoUnderline.removeUnderlinesAddCallback((Spannable) visitWebApp.getText(), new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(TAG, "EditGroupDetails__VisitWebApp_Tap");
            }
        });

        saveButton = this.findViewById(R.id.item_contact_details_edit_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);

        backButton = this.findViewById(R.id.item_contact_detail_back);

        editButton = this.findViewById(R.id.item_contact_detail_edit);
        // INVISIBLE rather than GONE keeps the header layout's space while hiding the button.
        editButton.setVisibility(View.INVISIBLE);
        unreadCount = findViewById(R.id.item_unread_counter);

        backButton.setOnClickListener(this);

        title.setText(R.string.edit_group_details_label);

        setUnreadNumber(getSharedPreferences("convers_data", MODE_PRIVATE).getInt("UNREAD", 0));

        Intent params = getIntent();
        // A missing or undecryptable id falls back to 0.
        groupId = Cryptographer.getInstance().decryptLong(params.getStringExtra(GroupDetailsActivity.GROUP_ID), 0L);
        groupName = Cryptographer.getInstance().decrypt(params.getStringExtra(GroupDetailsActivity.GROUP_NAME));
        // An empty string lets anyChanges compare against a non-null name.
        if (groupName == null) groupName = "";

        groupContacts = Cryptographer.getInstance().decrypt(params.getStringExtra(GroupDetailsActivity.GROUP_MEMBERS));
        fingerprint = Cryptographer.getInstance().decrypt(params.getStringExtra("CONV_FINGERPRINT"));
        address = Cryptographer.getInstance().decrypt(params.getStringExtra("CONTACT_ADDRESS"));

        try {
            // A parse failure is logged and leaves contactsArray null.
            contactsArray = new Gson().fromJson(groupContacts, Contact[].class);
        } catch (Exception e) {
            Log.i("PARSING CONTACTS", "Parsing contacts error");
        }
        fillContactDetails();
        showBannerIfNoConnection();

    }

    private void fillContactDetails() {
        // A blank name is not written into the field, so it stays empty.
        if (groupName != null && !groupName.trim().isEmpty())
            editGroupName.setText(groupName);
    }

    private boolean anyChanges() {
        // Example: original "Team" with field "Team" is no change; an empty original with an empty
        // field is also no change.
        return !editGroupName.getText().equals(groupName);
    }

    private boolean isGroupNameFilled() {
        // Only an empty field counts as unfilled; whitespace-only text passes this check.
        return !editGroupName.getText().isEmpty();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_contact_details_edit_save:
                firebaseAnalyticsLogEvent(TAG, "EditGroupDetails__Save_Tap");
                // Save order: the name must be non-empty, then an unchanged name returns a cancel
                // result without publishing.
                if (isGroupNameFilled()) {
                    closeKeyboard();
                    if (anyChanges()) {
                        Log.d(TAG, "Saving group name");
                        // The rename is published before the result is set, and the activity
                        // finishes right after.
                        publish("/group/save/name", fingerprint, address, groupId, editGroupName.getText(), contactsArray);
                        Intent intent = new Intent();
                        intent.putExtra("group_name", Cryptographer.getInstance().encrypt(editGroupName.getText()));
                        setResult(RESULT_GROUP_EDITED, intent);
                        finish();
                    } else {
                        setResult(RESULT_GROUP_CANCELLED);
                        finish();
                    }
                } else {
                    editGroupName.showError();
                }
                break;
            case R.id.item_contact_detail_back:
                firebaseAnalyticsLogEvent(TAG, "EditGroupDetails__Back_Tap");
                closeKeyboard();
                // Back behaves like system back: pending edits trigger the discard dialog instead
                // of closing.
                if (anyChanges()) {
                    showUnsavedChangesDialog(this);
                } else {
                    setResult(RESULT_GROUP_CANCELLED);
                    finish();
                }
                break;
        }
    }

    @Override
    public void setUnreadNumber(int unreadNumber) {
        unreadCount.setText(String.valueOf(unreadNumber));
    }

    @Override
    public void onBackPressed() {
        closeKeyboard();
        if (anyChanges()) {
            showUnsavedChangesDialog(GroupDetailsEditActivity.this);
        } else {
            setResult(RESULT_GROUP_CANCELLED);
            finish();
        }
    }

    private void showUnsavedChangesDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(getString(R.string.you_have_unsaved_changes_message));

        dialogBuilder.setPositiveButton(getString(R.string.yes_discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                firebaseAnalyticsLogEvent(TAG, "EditGroupDetails__Menu_Discard_Tap");
                // Discard returns the cancel result, so the details screen keeps its old name.
                setResult(RESULT_GROUP_CANCELLED);
                finish();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.no_go_back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                firebaseAnalyticsLogEvent(TAG, "EditGroupDetails__Menu_Back_Tap");
                // Cancelling only closes the dialog, leaving the user on the edit screen with
                // their edits intact.
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }
}
