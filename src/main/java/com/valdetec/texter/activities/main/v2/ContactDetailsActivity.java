/*
 * Shows one contact's details, looked up by an encrypted address passed in the launch intent, and
 * leads to the edit screen. onCreate binds the views and click handlers, reads the unread count
 * from the "convers_data" preferences, decrypts the address, starts the avatar load and fetches
 * the contact through contactLocalController. fillContactDetails renders that contact, using
 * isDataAvailable to choose between the detail panel and the empty-state panel. Edit and add taps
 * go through openEditPage, which encrypts the address again for the edit screen. When that screen
 * returns RESULT_EDITED, onActivityResult reloads the contact by the same address field and
 * renders it again, so the address and contact fields are shared state that onCreate must set
 * first.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.ContactBottomSheetDialogFragment;
import com.valdetec.texter.activities.main.v2.loader.GlideLoader;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.skin.RoundedImageView;
import com.valdetec.texter.skin.ValdetecUnreadCounterView;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.MobileSdkHelperKt;
import com.valdetec.texter.util.TexterStringUtil;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class ContactDetailsActivity extends AbstractContactActivity implements View.OnClickListener {

    private static final String TAG = "ContactDetailsActivity";

    /**
     * Named injection; the same controller serves the first lookup in onCreate and the reload in
     * onActivityResult.
     */
    @Inject
    @Singleton
    @Named("contactLocalController")
    private ContactLocalController contactLocalController;

    /**
     * Plain (decrypted) address from the CONTACT_ADDRESS extra, kept so the edit intent and the
     * reload after an edit use the same key; openEditPage skips the extra if it is null.
     */
    private String address;
    /**
     * Stays null when the lookup throws or finds nothing; fillContactDetails dereferences it
     * without a check, so each caller tests it first.
     */
    private Contact contact;
    private ValdetecUnreadCounterView unreadCount;
    private View dataView;
    private View noDataView;
    private ImageView blockView;
    private ImageView optOutView;
    private TextView userName;
    private TextView userNumber;
    private TextView companyNameTextView;
    private TextView jobTitleTextView;
    private TextView emailTextView;
    private LinearLayout contactAddressBlock;
    private TextView addressLine1TextView;
    private TextView addressLine2TextView;
    private TextView cityNameTextView;
    private TextView stateNameTextView;
    private TextView postalCodeTextView;
    private TextView countryNameTextView;
    private TextView field1TextView;
    private TextView field2TextView;
    private TextView notesTextView;
    private TextView field1Label;
    private TextView field2Label;
    /**
     * Request code for the edit screen; onActivityResult acts only on results carrying this code.
     */
    public static final int REQUEST_CONTACT_EDIT = 2342;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_details_page_no_send_button);

        firebaseAnalyticsLogEvent(TAG, "ContactDetails__View");

        // Find data
        View topView = findViewById(R.id.info_top);
        // dataView and noDataView are alternatives: fillContactDetails always makes exactly one of
        // them visible.
        dataView = findViewById(R.id.info_bottom);
        noDataView = findViewById(R.id.info_bottom_no_data);

        // Find views
        ImageView back = (ImageView) findViewById(R.id.item_contact_detail_back);
        ImageView edit = (ImageView) findViewById(R.id.item_contact_detail_edit);
        unreadCount = (ValdetecUnreadCounterView) findViewById(R.id.item_unread_counter);

        // The add button lives inside the empty-state view, so it can only be tapped when the
        // contact has none of the optional fields filled.
        Button add = (Button) noDataView.findViewById(R.id.item_contact_detail_add_details);

        RoundedImageView avatar = (RoundedImageView) topView.findViewById(R.id.item_contact_detail_avatar);
        Button sendMessage = (Button) topView.findViewById(R.id.item_contact_detail_send_message);
        userName = (TextView) topView.findViewById(R.id.item_contact_detail_title);
        userNumber = (TextView) topView.findViewById(R.id.item_contact_detail_more_info);
        blockView = (ImageView) topView.findViewById(R.id.block_view);
        optOutView = (ImageView) topView.findViewById(R.id.optout_view);

        // Data views
        companyNameTextView = (TextView) dataView.findViewById(R.id.info_company_name);
        jobTitleTextView = (TextView) dataView.findViewById(R.id.info_job_title);
        emailTextView = (TextView) dataView.findViewById(R.id.info_email);
        contactAddressBlock = (LinearLayout) dataView.findViewById(R.id.contact_address_block);
        addressLine1TextView = (TextView) dataView.findViewById(R.id.info_address_line_1);
        addressLine2TextView = (TextView) dataView.findViewById(R.id.info_address_line_2);
        cityNameTextView = (TextView) dataView.findViewById(R.id.info_city);
        stateNameTextView = (TextView) dataView.findViewById(R.id.info_state);
        postalCodeTextView = (TextView) dataView.findViewById(R.id.info_postal_code);
        countryNameTextView = (TextView) dataView.findViewById(R.id.info_country);
        field1TextView = (TextView) dataView.findViewById(R.id.info_field_1);
        field2TextView = (TextView) dataView.findViewById(R.id.info_field_2);
        notesTextView = (TextView) dataView.findViewById(R.id.info_notes);
        field1Label = (TextView) dataView.findViewById(R.id.contact_details_field_1);
        field2Label = (TextView) dataView.findViewById(R.id.contact_details_field_2);

        // Click listeners
        back.setOnClickListener(this);
        sendMessage.setOnClickListener(this);
        edit.setOnClickListener(this);
        add.setOnClickListener(this);
        userNumber.setOnClickListener(this);
        userName.setOnClickListener(this);
        avatar.setOnClickListener(this);

        // Configure views
        SharedPreferences convPreferences = getSharedPreferences("convers_data", MODE_PRIVATE);
        int unreadCounter = convPreferences.getInt("UNREAD", 0);
        setUnreadNumber(unreadCounter);
        Intent intent = getIntent();
        // The extra arrives encrypted and is decrypted once here; every later use reads the plain
        // address field.
        address = Cryptographer.getInstance().decrypt(intent.getStringExtra("CONTACT_ADDRESS"));

        // A default drawable is set first so the avatar is not blank while the Glide request is
        // still loading.
        avatar.setImageResource(R.drawable.contact_big_default);
        GlideLoader.getInstance(getApplicationContext()).loadContactImage(Glide.with(this), address, R.drawable.profile_pic_default_user, R.drawable.profile_pic_default_user, 100, true, avatar);


        Log.d(TAG, "ADDRESS=" + address);

        // Any exception is logged and swallowed, leaving contact null so the else branch below
        // shows the toast.
        try {
            contact = contactLocalController.getContactByAddress(address);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }


        if (contact != null) {
            Log.d(TAG, "Contact not null - setting details");
            // Called before fillContactDetails, which reads the custom field customizations to
            // label the two custom fields.
            MobileSdkHelperKt.updateCustomFieldData();
            fillContactDetails();
        } else {
            Log.e(TAG, "Contact is null!!!!");
            // On a missing contact the screen stays open with unfilled views; only the toast tells
            // the user.
            Toast.makeText(this, getString(R.string.cant_view_contact_details), Toast.LENGTH_SHORT).show();
        }

        showBannerIfNoConnection();
    }

    /**
     * Precondition: contact is non-null. Rows for empty fields are hidden with GONE so they take
     * no space, and every row gets its visibility set in both directions because this method runs
     * again after an edit, when an earlier call may have shown or hidden it.
     */
    private void fillContactDetails() {

        // Falls back to the "unnamed" string when the first/last full name is empty.
        if (!contact.getFullNameFromFirstLast().isEmpty()) {
            userName.setText(contact.getFullNameFromFirstLast());
            Log.d(TAG, "Contact name=|" + contact.getFullNameFromFirstLast() + "|");
        } else {
            userName.setText(getString(R.string.unnamed));
            Log.d(TAG, "Setting name as unnamed");
        }

        // This formatted text is also what the phone tap passes to the bottom sheet dialog.
        userNumber.setText(TexterStringUtil.beautifyPhoneNumber(contact.getAddress()));

        // INVISIBLE rather than GONE keeps the icons' space reserved, so the header layout does
        // not shift with the flags.
        optOutView.setVisibility(contact.isOptOut() ? View.VISIBLE : View.INVISIBLE);
        blockView.setVisibility(contact.isBlocked() ? View.VISIBLE : View.INVISIBLE);

        // When nothing optional is filled, the empty-state view is shown and dataView is hidden.
        if (isDataAvailable()) {

            // Company
            if (contact.getCompany() != null && !contact.getCompany().isEmpty()) {
                // Visibility is set on the parent rather than the text view, so the whole row is
                // hidden or shown together.
                companyNameTextView.setText(contact.getCompany());
                ((View) companyNameTextView.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) companyNameTextView.getParent()).setVisibility(View.GONE);
            }

            // Job Title
            if (contact.getJobTitle() != null && !contact.getJobTitle().isEmpty()) {
                jobTitleTextView.setText(contact.getJobTitle());
                ((View) jobTitleTextView.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) jobTitleTextView.getParent()).setVisibility(View.GONE);
            }

            // Email
            if (contact.getEmail() != null && !contact.getEmail().isEmpty()) {
                emailTextView.setText(contact.getEmail());
                ((View) emailTextView.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) emailTextView.getParent()).setVisibility(View.GONE);
            }

            // Address block
            boolean isAddressLine1Available = contact.getAddressLine1() != null && !contact.getAddressLine1().isEmpty();
            boolean isAddressLine2Available = contact.getAddressLine2() != null && !contact.getAddressLine2().isEmpty();
            boolean isPostalCodeAvailable = contact.getPostalCode() != null && !contact.getPostalCode().isEmpty();
            boolean isStateAvailable = contact.getState() != null && !contact.getState().isEmpty();
            boolean isCityAvailable = contact.getCity() != null && !contact.getCity().isEmpty();
            boolean isCountryAvailable = contact.getCountry() != null && !contact.getCountry().isEmpty();

            // Hide block with address if not available
            if (isAddressLine1Available || isAddressLine2Available || isPostalCodeAvailable || isStateAvailable || isCityAvailable || isCountryAvailable) {
                contactAddressBlock.setVisibility(View.VISIBLE);

                // Address
                if (isAddressLine1Available) {
                    addressLine1TextView.setText(contact.getAddressLine1());
                    addressLine1TextView.setVisibility(View.VISIBLE);
                } else {
                    addressLine1TextView.setVisibility(View.GONE);
                }

                // More address
                if (isAddressLine2Available) {
                    addressLine2TextView.setText(contact.getAddressLine2());
                    addressLine2TextView.setVisibility(View.VISIBLE);
                } else {
                    addressLine2TextView.setVisibility(View.GONE);
                }

                // Postal code
                if (isPostalCodeAvailable) {
                    postalCodeTextView.setText(contact.getPostalCode());
                    postalCodeTextView.setVisibility(View.VISIBLE);
                } else {
                    postalCodeTextView.setVisibility(View.GONE);
                }

                // State name
                if (isStateAvailable) {
                    stateNameTextView.setText(contact.getState());
                    // The trailing space separates the state from what follows; e.g. state "TX"
                    // displays as "TX ".
                    stateNameTextView.append(" ");
                    stateNameTextView.setVisibility(View.VISIBLE);
                } else {
                    stateNameTextView.setVisibility(View.GONE);
                }

                // City name
                if (isCityAvailable) {
                    // The comma is added only when a postal code or state is present. For example,
                    // city "Austin" with state "TX" gives "Austin, ", while city "Austin" alone
                    // gives just "Austin".
                    cityNameTextView.setText(contact.getCity());
                    if (isPostalCodeAvailable || isStateAvailable) {
                        cityNameTextView.append(", ");
                    }
                    cityNameTextView.setVisibility(View.VISIBLE);
                } else {
                    cityNameTextView.setVisibility(View.GONE);
                }

                // Country name
                if (isCountryAvailable) {
                    countryNameTextView.setText(contact.getCountry());
                    countryNameTextView.setVisibility(View.VISIBLE);
                } else {
                    countryNameTextView.setVisibility(View.GONE);
                }
            } else {
                contactAddressBlock.setVisibility(View.GONE);
            }

            // Field 1
            if (contact.getCustom1() != null && !contact.getCustom1().isEmpty()) {
                field1TextView.setText(contact.getCustom1());
                ((View) field1TextView.getParent()).setVisibility(View.VISIBLE);
                // The label uses the customization's name when one exists, otherwise the default
                // resource string; the label is left unchanged when the field is empty and its row
                // is hidden.
                String customName = ((MobileSdkHelperKt.getCustomField1Customization() != null) ? MobileSdkHelperKt.getCustomField1Customization().getCustomName() : getString(R.string.contact_details_field_1));
                field1Label.setText(customName);
            } else {
                ((View) field1TextView.getParent()).setVisibility(View.GONE);
            }

            // Field 2
            if (contact.getCustom2() != null && !contact.getCustom2().isEmpty()) {
                field2TextView.setText(contact.getCustom2());
                ((View) field2TextView.getParent()).setVisibility(View.VISIBLE);
                String customName = ((MobileSdkHelperKt.getCustomField2Customization() != null) ? MobileSdkHelperKt.getCustomField2Customization().getCustomName() : getString(R.string.contact_details_field_2));
                field2Label.setText(customName);
            } else {
                ((View) field2TextView.getParent()).setVisibility(View.GONE);
            }

            // Notes
            if (contact.getNotes() != null && !contact.getNotes().isEmpty()) {
                notesTextView.setText(contact.getNotes());
                ((View) notesTextView.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) notesTextView.getParent()).setVisibility(View.GONE);
            }

            // Reached only when isDataAvailable found at least one optional field, which
            // guarantees at least one row or the address block is visible.
            dataView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        } else {
            dataView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when contact is non-null and at least one of the twelve optional fields (company, job
     * title, email, two address lines, postal code, state, city, country, two custom fields,
     * notes) is non-null and non-empty. Name, number and the block/opt-out flags are not counted.
     * The checks must stay in step with the per-field checks in fillContactDetails, or the detail
     * panel could show with every row hidden.
     */
    private boolean isDataAvailable() {
        return contact != null && (
                (contact.getCompany() != null && !contact.getCompany().isEmpty()) ||
                        (contact.getJobTitle() != null && !contact.getJobTitle().isEmpty()) ||
                        (contact.getEmail() != null && !contact.getEmail().isEmpty()) ||
                        (contact.getAddressLine1() != null && !contact.getAddressLine1().isEmpty()) ||
                        (contact.getAddressLine2() != null && !contact.getAddressLine2().isEmpty()) ||
                        (contact.getPostalCode() != null && !contact.getPostalCode().isEmpty()) ||
                        (contact.getState() != null && !contact.getState().isEmpty()) ||
                        (contact.getCity() != null && !contact.getCity().isEmpty()) ||
                        (contact.getCountry() != null && !contact.getCountry().isEmpty()) ||
                        (contact.getCustom1() != null && !contact.getCustom1().isEmpty()) ||
                        (contact.getCustom2() != null && !contact.getCustom2().isEmpty()) ||
                        (contact.getNotes() != null && !contact.getNotes().isEmpty()));
    }

    /**
     * Hides the soft keyboard only when some view holds focus, then finishes this activity.
     */
    private void closeActivity() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        finish();
    }

    /**
     * Opens the edit screen for a result. CLEAR_TOP with SINGLE_TOP reuses an existing edit
     * activity on the back stack instead of stacking a new one. FOR_VALIDATION is forwarded from
     * this activity's own intent and defaults to false.
     */
    private void openEditPage() {
        Intent editIntent = new Intent(this, ContactDetailsEditActivity.class);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (address != null) {
            editIntent.putExtra("CONTACT_ADDRESS", Cryptographer.getInstance().encrypt(address));
        }
        editIntent.putExtra("FOR_VALIDATION", getIntent().getBooleanExtra("FOR_VALIDATION", false));
        startActivityForResult(editIntent, REQUEST_CONTACT_EDIT);
    }

    /**
     * Edit and add share one path and differ only in the analytics event. Avatar and name taps
     * only record an event; the send-message button just closes this screen, returning to whatever
     * opened it.
     */
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.item_contact_detail_back: {
                firebaseAnalyticsLogEvent(TAG, "ContactDetails__Back_Tap");
                closeActivity();
                break;
            }

            case R.id.item_contact_detail_avatar: {
                firebaseAnalyticsLogEvent(TAG, "ContactDetails__Avatar_Tap");
                break;
            }

            case R.id.item_contact_detail_edit:
            case R.id.item_contact_detail_add_details: {
                if (view.getId() == R.id.item_contact_detail_add_details) {
                    firebaseAnalyticsLogEvent(TAG, "ContactDetails__Add_Tap");
                } else {
                    firebaseAnalyticsLogEvent(TAG, "ContactDetails__Edit_Tap");
                }
                openEditPage();
                break;
            }

            case R.id.item_contact_detail_send_message: {
                closeActivity();
                break;
            }

            case R.id.item_contact_detail_more_info:
                firebaseAnalyticsLogEvent(TAG, "ContactDetails__Phone_Tap");
                // Passes the displayed, formatted number rather than the raw address.
                showContactBotomSheetDialog(userNumber.getText().toString());
                break;
            case R.id.item_contact_detail_title:
                firebaseAnalyticsLogEvent(TAG, "ContactDetails__Name_Tap");
                break;
        }
    }

    /**
     * Writes the count as decimal text; onCreate calls it before the contact is loaded.
     */
    public void setUnreadNumber(int number) {
        unreadCount.setText(String.valueOf(number));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_EDITED triggers a reload. The name converter cache is cleared even if the
        // reload fails. If the lookup throws, contact keeps its previous value and the old data is
        // rendered again; only a null result stops before rendering.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CONTACT_EDIT: {
                if (resultCode == ContactDetailsEditActivity.RESULT_EDITED) {
                    try {
                        contact = contactLocalController.getContactByAddress(address);
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }

                    getActivityHelper().getContactNameConverter().clearCache();

                    if (contact == null) {
                        Log.e(TAG, "Error! Contact is null!");
                        return;
                    }
                    fillContactDetails();
                }
                break;
            }
        }
    }

    /**
     * The dialog is shown under the tag "contact_bottom_menu" with the given phone text; nothing
     * happens if no fragment manager is returned.
     */
    private void showContactBotomSheetDialog(String phone) {
        FragmentManager fm = getSupportFragmentManager();

        if (fm != null) {
            ContactBottomSheetDialogFragment.newInstance(phone).show(fm, "contact_bottom_menu");
        }
    }
}
