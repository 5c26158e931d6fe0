/*
 * Edits one contact's details: the contact is looked up by an encrypted address passed in the
 * launching Intent, the form is validated, and the result is written back through
 * contactLocalController. onCreate binds the fields, hides a group of them when the session
 * reports isV1, fills them from the stored contact and, when launched with FOR_VALIDATION, focuses
 * the first empty required field. Saving runs isDataValid, which caches per-field flags that
 * showError reads, then anyChanges. The save paths publish /contact/save but do not finish the
 * screen; it closes when /done/contact/save arrives. Back and the back key share the change check
 * and offer a discard dialog, while a separate set of flags fed by ValdetecEditText validation
 * callbacks enables or disables the save button.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.skin.ValdetecEditText;
import com.valdetec.texter.skin.ValdetecUnreadCounterView;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.MobileSdkHelperKt;
import com.valdetec.texter.util.SessionSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import valdetec.mobile.customFieldCustomization.CustomFieldCustomization;

/**
 * Acts as the click listener for the save and back controls and as the ValdetecEditText.Validate
 * listener for the two custom fields and notes; onCreate wires both roles.
 */
public class ContactDetailsEditActivity extends AbstractContactActivity implements View.OnClickListener, ValdetecEditText.Validate {


    /**
     * Used as the log tag and as the first argument of every analytics call on this screen.
     */
    private static final String TAG = ContactDetailsEditActivity.class.getSimpleName();
    private TextView saveButton;
    /**
     * Intent extra key. When true, onCreate focuses the first empty required field, and anyChanges
     * treats a missing stored contact as a change, so saving creates it.
     */
    public static final String FOR_VALIDATION = "FOR_VALIDATION";
    /**
     * Loads the contact in onCreate and is the store that saveExistingContact updates and
     * saveNewContact inserts into.
     */
    @Inject
    @Named("contactLocalController")
    @Singleton
    private ContactLocalController contactLocalController;
    /**
     * Stored contact for contactAddress, or null when none was found. Null selects the create path
     * on save; once set, it is the baseline hasContactChanged compares the form against.
     */
    private Contact contact;
    /**
     * Plain address decrypted from the CONTACT_ADDRESS extra; it is the lookup key and becomes the
     * address of a newly created contact.
     */
    private String contactAddress;
    /**
     * Result codes this screen hands back: RESULT_EDITED goes with the encrypted address of an
     * updated contact, and RESULT_CANCELLED with the exits that save nothing.
     */
    static final int RESULT_CANCELLED = 434;
    static final int RESULT_EDITED = 343;
    /**
     * Character caps passed to setMaxChar: 255 for each custom field and 1000 for notes.
     */
    static final int CUSTOM_FIELD_LIMIT = 255;
    static final int NOTES_LIMIT = 1000;
    /**
     * Form inputs. The seven fields hidden when isV1 is true are also skipped when filling,
     * comparing and saving.
     */
    private ValdetecEditText
            editFirstName,
            editLastName,
            editCompanyName,
            editJobTitle,
            editEmail,
            editAddressLine1,
            editAddressLine2,
            editCityName,
            editStateName,
            editPostalCode,
            editCountryName,
            editField1,
            editField2,
            editNotes;
    private ScrollView scrollContainer;
    private ValdetecUnreadCounterView unreadCount;
    /**
     * Results of the last isDataValid run. They start false, but showError only reads them after
     * isDataValid has overwritten them.
     */
    private boolean
            fNameValid,
            emailValid,
            pCodeValid;
    /**
     * Results pushed by validate for the two custom fields and notes. They start true, so the save
     * button stays enabled until one of these fields reports invalid.
     */
    private boolean edit1Valid = true;
    private boolean edit2Valid = true;
    private boolean notesValid = true;
    /**
     * Required-field results of the last isDataValid run, read by showError; these are kept apart
     * from edit1Valid and edit2Valid above.
     */
    private boolean customField1Valid = true;
    private boolean customField2Valid = true;
    /**
     * isV1 comes from the session and decides which fields are used; isOpenedForValidation comes
     * from the FOR_VALIDATION extra.
     */
    private boolean
            isV1,
            isOpenedForValidation;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_details_page_edit);

        firebaseAnalyticsLogEvent(TAG, "EditContactDetails__View");

        TextView titleText = findViewById(R.id.item_contact_detail_title);

        editFirstName = findViewById(R.id.contact_detail_edit_first_name);
        editLastName = findViewById(R.id.contact_detail_edit_last_name);
        editCompanyName = findViewById(R.id.contact_detail_edit_company);
        editJobTitle = findViewById(R.id.contact_detail_edit_job_title);
        editEmail = findViewById(R.id.contact_detail_edit_email);
        editAddressLine1 = findViewById(R.id.contact_detail_edit_address_line_1);
        editAddressLine2 = findViewById(R.id.contact_detail_edit_address_line_2);
        editCityName = findViewById(R.id.contact_detail_edit_city);
        editStateName = findViewById(R.id.contact_detail_edit_state);
        editPostalCode = findViewById(R.id.contact_detail_edit_postal_code);
        editCountryName = findViewById(R.id.contact_detail_edit_country);
        editField1 = findViewById(R.id.contact_detail_edit_field_1);
        editField2 = findViewById(R.id.contact_detail_edit_field_2);
        editNotes = findViewById(R.id.contact_detail_edit_notes);

        scrollContainer = findViewById(R.id.scroll_container);

        // The custom fields and notes get length caps, and all three report their validity back to
        // validate, which drives the save button.
        editField1.setMaxChar(CUSTOM_FIELD_LIMIT);
        editField2.setMaxChar(CUSTOM_FIELD_LIMIT);
        editNotes.setMaxChar(NOTES_LIMIT);

        editField1.setErrorText(getString(R.string.custom_field_error_label));
        editField2.setErrorText(getString(R.string.custom_field_error_label));
        editField1.setValidationListener(this);
        editField2.setValidationListener(this);
        editNotes.setValidationListener(this);

        // Attaches tap-logging runnables; it must follow the findViewById calls because it
        // dereferences every field.
        initTelemetry();

        saveButton = findViewById(R.id.item_contact_details_edit_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);

        findViewById(R.id.item_contact_detail_back).setOnClickListener(this);
        findViewById(R.id.item_contact_detail_edit).setVisibility(View.INVISIBLE); //hide for edit mode


        unreadCount = findViewById(R.id.item_unread_counter);

        titleText.setText(R.string.edit_contact_details_label);

        // Seeds the header counter from the UNREAD value in the convers_data preferences,
        // defaulting to 0 when nothing is stored.
        setUnreadNumber(this.getSharedPreferences("convers_data", Context.MODE_PRIVATE).getInt("UNREAD", 0));

        SessionSaver appSession = SessionSaver.getInstance(this);

        // isV1 hides the company, job title, both address lines, country and both custom fields.
        // fillContactDetails, saveContactDetails and hasContactChanged skip the same seven, so
        // hidden fields are never read or written.
        isV1 = appSession.isV1();

        if (isV1) {
            editCompanyName.setVisibility(View.GONE);
            editJobTitle.setVisibility(View.GONE);
            editAddressLine1.setVisibility(View.GONE);
            editAddressLine2.setVisibility(View.GONE);
            editCountryName.setVisibility(View.GONE);
            editField1.setVisibility(View.GONE);
            editField2.setVisibility(View.GONE);
        }

        editStateName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView pTextView, int actionId, KeyEvent pEvent) {
                // Any IME action with a nonzero code, such as Next (5) or Done (6), moves focus
                // from state to postal code and consumes the event. Code 0, which a hardware Enter
                // reports as IME_NULL, falls through to default handling.
                if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
                    editPostalCode.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Save paths publish /contact/save without finishing, so this subscription is what closes
        // the screen once /done/contact/save arrives. The callback is kept in doneContactSave so
        // onDestroy can unsubscribe the same instance.
        subscribe("/done/contact/save", doneContactSave = new Callback() {
            @Override
            public void notify(String s, EventData eventData) throws Exception {
                finish();
            }
        });

        Intent intent = getIntent();

        // The extra arrives encrypted; the decrypted value is the lookup key below.
        contactAddress = Cryptographer.getInstance().decrypt(intent.getStringExtra("CONTACT_ADDRESS"));

        isOpenedForValidation = getIntent().getBooleanExtra(FOR_VALIDATION, false);

        // If the lookup fails, the error is logged and the screen closes with RESULT_CANCELLED, so
        // it never treats an existing contact as new.
        try {
            // With a null address no lookup runs, contact stays null, and saving takes the create
            // path.
            if (contactAddress != null)
                contact = contactLocalController.getContactByAddress(contactAddress);
        } catch (Exception e) {
            Log.e(TAG, "Could not load contact", e);
            setResult(RESULT_CANCELLED);
            finish();
            return;
        }

        // Only a found contact pre-fills the form; otherwise the fields keep their layout content.
        if (contact != null) {
            Log.d(TAG, "CONTACT NOT NULL");
            fillContactDetails();
        }

        showBannerIfNoConnection();

        // Placeholders come from the custom-field configuration refreshed here, which
        // getRequiredFields and the custom-field checks read again later.
        setCustomFieldCustomizations();

        // In validation mode the keyboard opens on the first required field left empty, checked in
        // the order first name, custom field 1, custom field 2.
        if (isOpenedForValidation) {
            focusFirstMissingRequiredField(getRequiredFields());
        }
    }

    /**
     * Gives each of the fourteen inputs a tap handler that reports a per-field event name. The
     * bundle is built from whether the field is empty at the moment of the tap, not when the
     * screen opened.
     */
    private void initTelemetry() {
        editFirstName.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__FirstName_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editFirstName.getText().isEmpty())
                );
            }
        });
        editLastName.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__LastName_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editLastName.getText().isEmpty())
                );
            }
        });
        editCompanyName.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__Company_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editCompanyName.getText().isEmpty())
                );
            }
        });
        editJobTitle.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__JobTitle_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editJobTitle.getText().isEmpty())
                );
            }
        });
        editEmail.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__Email_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editEmail.getText().isEmpty())
                );
            }
        });
        editAddressLine1.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__AddressLine1_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editAddressLine1.getText().isEmpty())
                );
            }
        });
        editAddressLine2.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__AddressLine2_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editAddressLine2.getText().isEmpty())
                );
            }
        });
        editCityName.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__City_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editCityName.getText().isEmpty())
                );
            }
        });
        editStateName.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                    TAG,
                    "EditContactDetails__State_Tap",
                           AnalyticsHelper.createBundleEditContacDetails(editStateName.getText().isEmpty())
                );
            }
        });
        editPostalCode.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__PostalCode_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editPostalCode.getText().isEmpty())
                );
            }
        });
        editCountryName.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__Country_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editCountryName.getText().isEmpty())
                );
            }
        });

        editField1.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__Field1_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editField1.getText().isEmpty())
                );
            }
        });
        editField2.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__Field2_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editField2.getText().isEmpty())
                );
            }
        });
        editNotes.setOnClickRunnable(new Runnable() {
            @Override
            public void run() {
                firebaseAnalyticsLogEvent(
                        TAG,
                        "EditContactDetails__Notes_Tap",
                        AnalyticsHelper.createBundleEditContacDetails(editNotes.getText().isEmpty())
                );
            }
        });
    }

    /**
     * Calls updateCustomFieldData before reading either customization, so both placeholders use
     * the refreshed values.
     */
    private void setCustomFieldCustomizations() {
        MobileSdkHelperKt.updateCustomFieldData();

        setCustomFieldPlaceholder(editField1, MobileSdkHelperKt.getCustomField1Customization());
        setCustomFieldPlaceholder(editField2, MobileSdkHelperKt.getCustomField2Customization());
    }

    /**
     * A null customization leaves the layout placeholder as it is. A required field gets its
     * custom name inserted into the contact_edit_details_required_field template; an optional one
     * shows the bare custom name.
     */
    private void setCustomFieldPlaceholder(ValdetecEditText field, @Nullable CustomFieldCustomization customFieldCustomization) {
        if (customFieldCustomization == null) return;

        if (customFieldCustomization.getRequired()) {
            field.setPlaceHolder(getString(R.string.contact_edit_details_required_field, customFieldCustomization.getCustomName()));
        } else {
            field.setPlaceHolder(customFieldCustomization.getCustomName());
        }
    }

    @Override
    protected void onDestroy() {

        // Removes the /done/contact/save subscription made in onCreate, passing the same callback
        // instance that was registered.
        unsubscribe("/done/contact/save", doneContactSave);

        super.onDestroy();
    }


    /**
     * Saves the text of all fourteen inputs, hidden ones included, under the keys declared below,
     * so unsaved edits survive recreation such as a rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(FIRST_NAME, editFirstName.getText());
        outState.putString(LAST_NAME, editLastName.getText());
        outState.putString(COMPANY_NAME, editCompanyName.getText());
        outState.putString(JOB_TITLE, editJobTitle.getText());
        outState.putString(EMAIL, editEmail.getText());
        outState.putString(ADDRESS_LINE_1, editAddressLine1.getText());
        outState.putString(ADDRESS_LINE_2, editAddressLine2.getText());
        outState.putString(CITY_NAME, editCityName.getText());
        outState.putString(STATE_NAME, editStateName.getText());
        outState.putString(POSTAL_CODE, editPostalCode.getText());
        outState.putString(COUNTRY_NAME, editCountryName.getText());
        outState.putString(FIELD_1, editField1.getText());
        outState.putString(FIELD_2, editField2.getText());
        outState.putString(NOTES, editNotes.getText());
    }

    /**
     * Android calls this after onCreate, so the saved texts overwrite what fillContactDetails
     * loaded from the stored contact, and the pending edits win.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            editFirstName.setText(savedInstanceState.getString(FIRST_NAME));
            editLastName.setText(savedInstanceState.getString(LAST_NAME));
            editCompanyName.setText(savedInstanceState.getString(COMPANY_NAME));
            editJobTitle.setText(savedInstanceState.getString(JOB_TITLE));
            editEmail.setText(savedInstanceState.getString(EMAIL));
            editAddressLine1.setText(savedInstanceState.getString(ADDRESS_LINE_1));
            editAddressLine2.setText(savedInstanceState.getString(ADDRESS_LINE_2));
            editCityName.setText(savedInstanceState.getString(CITY_NAME));
            editStateName.setText(savedInstanceState.getString(STATE_NAME));
            editPostalCode.setText(savedInstanceState.getString(POSTAL_CODE));
            editCountryName.setText(savedInstanceState.getString(COUNTRY_NAME));
            editField1.setText(savedInstanceState.getString(FIELD_1));
            editField2.setText(savedInstanceState.getString(FIELD_2));
            editNotes.setText(savedInstanceState.getString(NOTES));
        }
    }

    /**
     * Bundle keys for the instance-state pair above, one per input.
     */
    private static final String FIRST_NAME = "FIRST_NAME";
    private static final String LAST_NAME = "LAST_NAME";
    private static final String COMPANY_NAME = "COMPANY_NAME";
    private static final String JOB_TITLE = "JOB_TITLE";
    private static final String EMAIL = "EMAIL";
    private static final String ADDRESS_LINE_1 = "ADDRESS_LINE_1";
    private static final String ADDRESS_LINE_2 = "ADDRESS_LINE_2";
    private static final String CITY_NAME = "CITY_NAME";
    private static final String STATE_NAME = "STATE_NAME";
    private static final String POSTAL_CODE = "POSTAL_CODE";
    private static final String COUNTRY_NAME = "COUNTRY_NAME";
    private static final String FIELD_1 = "FIELD_1";
    private static final String FIELD_2 = "FIELD_2";
    private static final String NOTES = "NOTES";

    /**
     * Subscription callback assigned in onCreate and released in onDestroy.
     */
    private Callback doneContactSave;


    /**
     * Copies each non-null, non-empty stored value into its field; null or empty values leave the
     * field as the layout set it. The seven isV1-hidden fields are filled only when isV1 is false.
     */
    private void fillContactDetails() {

        if (contact.getFirstName() != null && !contact.getFirstName().isEmpty()) {
            editFirstName.setText(contact.getFirstName());
        }

        if (contact.getLastName() != null && !contact.getLastName().isEmpty()) {
            editLastName.setText(contact.getLastName());
        }

        if (contact.getEmail() != null && !contact.getEmail().isEmpty()) {
            editEmail.setText(contact.getEmail());
        }

        if (contact.getPostalCode() != null && !contact.getPostalCode().isEmpty()) {
            editPostalCode.setText(contact.getPostalCode());
        }

        if (contact.getState() != null && !contact.getState().isEmpty()) {
            editStateName.setText(contact.getState());
        }

        if (contact.getCity() != null && !contact.getCity().isEmpty()) {
            editCityName.setText(contact.getCity());
        }

        if (contact.getNotes() != null && !contact.getNotes().isEmpty()) {
            editNotes.setText(contact.getNotes());
        }

        if (!isV1) {
            if (contact.getCompany() != null && !contact.getCompany().isEmpty()) {
                editCompanyName.setText(contact.getCompany());
            }

            if (contact.getJobTitle() != null && !contact.getJobTitle().isEmpty()) {
                editJobTitle.setText(contact.getJobTitle());
            }

            if (contact.getAddressLine1() != null && !contact.getAddressLine1().isEmpty()) {
                editAddressLine1.setText(contact.getAddressLine1());
            }

            if (contact.getAddressLine2() != null && !contact.getAddressLine2().isEmpty()) {
                editAddressLine2.setText(contact.getAddressLine2());
            }

            if (contact.getCountry() != null && !contact.getCountry().isEmpty()) {
                editCountryName.setText(contact.getCountry());
            }

            if (contact.getCustom1() != null && !contact.getCustom1().isEmpty()) {
                editField1.setText(contact.getCustom1());
            }

            if (contact.getCustom2() != null && !contact.getCustom2().isEmpty()) {
                editField2.setText(contact.getCustom2());
            }
        }
    }

    /**
     * First name is always required; each custom field joins only when its customization exists
     * and is marked required. The order matters because focusFirstMissingRequiredField walks the
     * list front to back.
     */
    private List<ValdetecEditText> getRequiredFields() {
        List<ValdetecEditText> result = new ArrayList<>();

        result.add(editFirstName);

        CustomFieldCustomization customField1Customization = MobileSdkHelperKt.getCustomField1Customization();
        CustomFieldCustomization customField2Customization = MobileSdkHelperKt.getCustomField2Customization();

        if (customField1Customization != null && customField1Customization.getRequired()) {
            result.add(editField1);
        }

        if (customField2Customization != null && customField2Customization.getRequired()) {
            result.add(editField2);
        }

        return result;
    }

    /**
     * Focuses the first field whose raw text is empty and asks for the soft keyboard; a field
     * holding only spaces counts as filled here. The loop stops at that first empty field even if
     * requestFocus fails, so later fields are never tried.
     */
    private void focusFirstMissingRequiredField(List<ValdetecEditText> requiredFields) {
        for (ValdetecEditText requiredField : requiredFields) {
            if (requiredField.getText().isEmpty()) {
                // requestFocus does not take focus on a non-focusable view, so the field is made
                // focusable first.
                requiredField.setFocusable(true);
                if (requiredField.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Reached only when requestFocus reported success, so the keyboard toggle
                        // targets the newly focused field.
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_contact_details_edit_save:
                firebaseAnalyticsLogEvent(TAG, "EditContactDetails__Save_Tap");
                // isDataValid must run first because it refreshes the flags that showError reads
                // in the else branch.
                if (isDataValid()) {

                    closeKeyboard();

                    // With no changes, the screen leaves with RESULT_CANCELLED and writes nothing.
                    if (anyChanges()) {
                        Intent intent = new Intent();
                        // The result is set before saving; the screen closes later, when
                        // /done/contact/save reaches the subscription from onCreate.
                        if (contact != null) {//edit existing
                            // The caller receives the address encrypted, the same way it arrived
                            // in the CONTACT_ADDRESS extra.
                            intent.putExtra("CONTACT_ADDRESS", Cryptographer.getInstance().encrypt(contact.address));
                            setResult(RESULT_EDITED, intent);
                            saveExistingContact();
                        } else {//save new
                            // A new contact starts from fillWithEmptyValues, takes the decrypted
                            // address from the intent and gets its fields from the form; this path
                            // sets no result code before closing.
                            contact = new Contact();
                            contact.fillWithEmptyValues();
                            contact.address = contactAddress;
                            saveNewContact();
                        }
                    } else {
                        setResult(RESULT_CANCELLED);
                        finish();
                    }
                } else {
                    showError();
                }
                break;
            case R.id.item_contact_detail_back:
                firebaseAnalyticsLogEvent(TAG, "EditContactDetails__Back_Tap");
                closeKeyboard();
                // Back with changes asks before discarding; without changes it leaves with
                // RESULT_CANCELLED.
                if (anyChanges()) {
                    showUnsavedChangesDialog(this);
                } else {
                    setResult(RESULT_CANCELLED);
                    finish();
                }
                break;
        }
    }

    /**
     * Copies the form into the loaded contact and updates it in the store first; the publish then
     * carries the same object.
     */
    private void saveExistingContact() {
        saveContactDetails();
        contactLocalController.updateContact(contact);
        publish("/contact/save", contact);
    }

    /**
     * Same as saveExistingContact but inserts; contact is the fresh object built in onClick.
     */
    private void saveNewContact() {
        saveContactDetails();
        contactLocalController.insert(contact);
        publish("/contact/save", contact);
    }

    /**
     * Writes the untrimmed text of each field into contact, overwriting values even where the
     * field was left empty. The isV1-hidden fields are copied only when isV1 is false, so
     * otherwise their stored values stay as they were.
     */
    private void saveContactDetails() {
        contact.setFirstName(editFirstName.getText());
        contact.setLastName(editLastName.getText());
        contact.setEmail(editEmail.getText());
        contact.setPostalCode(editPostalCode.getText());
        contact.setState(editStateName.getText());
        contact.setCity(editCityName.getText());
        contact.setNotes(editNotes.getText());

        if (!isV1) {
            contact.setCompany(editCompanyName.getText());
            contact.setJobTitle(editJobTitle.getText());
            contact.setAddressLine1(editAddressLine1.getText());
            contact.setAddressLine2(editAddressLine2.getText());
            contact.setCountry(editCountryName.getText());
            contact.setCustom1(editField1.getText());
            contact.setCustom2(editField2.getText());
        }
    }

    /**
     * Rejects blank input: "  " trims to empty and fails, while " A " passes.
     */
    private boolean isFirstNameValid() {
        return !editFirstName.getText().trim().isEmpty();
    }

    /**
     * Empty is allowed because email is optional; otherwise the trimmed text must match
     * Patterns.EMAIL_ADDRESS. The check trims, but saveContactDetails stores the untrimmed text.
     */
    private boolean isEmailValid() {
        return editEmail.getText().trim().isEmpty() || Patterns.EMAIL_ADDRESS.matcher(editEmail.getText().trim()).matches();
    }

    /**
     * Empty is allowed; otherwise the trimmed text must be five digits with an optional hyphen and
     * four more digits. 12345 and 12345-6789 pass; 1234 and 12345-67 fail.
     */
    private boolean isPostalCodeValid() {
        return editPostalCode.getText().trim().isEmpty() || Pattern.compile("^[0-9]{5}(-[0-9]{4})?$").matcher(editPostalCode.getText().trim()).matches();
    }

    /**
     * Fails only when a customization exists, marks the field required, and the trimmed text is
     * empty.
     */
    private boolean isCustomField1Valid() {
        CustomFieldCustomization customFieldCustomization = MobileSdkHelperKt.getCustomField1Customization();
        return customFieldCustomization == null || !customFieldCustomization.getRequired() || !editField1.getText().trim().isEmpty();
    }

    /**
     * Same rule as isCustomField1Valid, applied to custom field 2 and its customization.
     */
    private boolean isCustomField2Valid() {
        CustomFieldCustomization customFieldCustomization = MobileSdkHelperKt.getCustomField2Customization();
        return customFieldCustomization == null || !customFieldCustomization.getRequired() || !editField2.getText().trim().isEmpty();
    }

    /**
     * Runs all five checks before combining them, so every flag is current for showError instead
     * of stopping at the first failure.
     */
    private boolean isDataValid() {
        fNameValid = isFirstNameValid();
        emailValid = isEmailValid();
        pCodeValid = isPostalCodeValid();
        customField1Valid = isCustomField1Valid();
        customField2Valid = isCustomField2Valid();
        return fNameValid && emailValid && pCodeValid && customField1Valid && customField2Valid;
    }

    /**
     * Marks every invalid field, then scrolls to one of them. Each later check overwrites
     * scrollTo, so the winner follows the order postal code, email, first name, custom field 1,
     * custom field 2: with first name and email both invalid, the view scrolls to email.
     */
    private void showError() {
        View scrollTo = null;
        if (!customField2Valid) {
            CustomFieldCustomization customField2Customization = MobileSdkHelperKt.getCustomField2Customization();
            // Falls back to the default field name when no customization exists.
            String errorName = customField2Customization != null ?
                    customField2Customization.getCustomName() :
                    getString(R.string.contact_details_field_2);
            editField2.setError(getString(R.string.contact_custom_field_error_label, errorName));
            editField2.showError();
            scrollTo = editField2;
        }

        if (!customField1Valid) {
            CustomFieldCustomization customField1Customization = MobileSdkHelperKt.getCustomField1Customization();
            String errorName = customField1Customization != null ?
                    customField1Customization.getCustomName() :
                    getString(R.string.contact_details_field_1);
            editField1.setError(getString(R.string.contact_custom_field_error_label, errorName));
            editField1.showError();
            scrollTo = editField1;
        }

        if (!fNameValid) {
            editFirstName.showError();
            scrollTo = editFirstName;
        }
        if (!emailValid) {
            editEmail.showError();
            scrollTo = editEmail;
        }
        if (!pCodeValid) {
            editPostalCode.showError();
            scrollTo = editPostalCode;
        }
        if (scrollTo != null) {
            // Both tops are offsets from the root view, so their difference is the field's
            // position inside the scroll container: a field at 900 in a container at 150 scrolls
            // to 750.
            int dataTop = getRelativeTop(scrollTo) - getRelativeTop(scrollContainer);
            scrollContainer.smoothScrollTo(0, dataTop);
            scrollTo.requestFocus();
        }
    }

    /**
     * A screen opened for validation without a stored contact always counts as changed, so save
     * proceeds to create the contact and back shows the discard dialog.
     */
    private boolean anyChanges() {
        if (isOpenedForValidation && contact == null) return true;

        return hasContactChanged();
    }

    /**
     * Compares each field's exact text with the stored value, treating null as empty: a null
     * stored last name matches an empty field, but a trailing space counts as a change. Returns
     * false when contact is null; the isV1-hidden fields take part only when isV1 is false.
     */
    private boolean hasContactChanged() {

        if (contact == null) return false;

        if (!editFirstName.getText().equals(contact.getFirstName() != null ? contact.getFirstName() : ""))
            return true;
        if (!editLastName.getText().equals(contact.getLastName() != null ? contact.getLastName() : ""))
            return true;
        if (!editEmail.getText().equals(contact.getEmail() != null ? contact.getEmail() : ""))
            return true;
        if (!editPostalCode.getText().equals(contact.getPostalCode() != null ? contact.getPostalCode() : ""))
            return true;
        if (!editStateName.getText().equals(contact.getState() != null ? contact.getState() : ""))
            return true;
        if (!editCityName.getText().equals(contact.getCity() != null ? contact.getCity() : ""))
            return true;
        if (!editNotes.getText().equals(contact.getNotes() != null ? contact.getNotes() : ""))
            return true;
        if (!isV1) {
            if (!editCompanyName.getText().equals(contact.getCompany() != null ? contact.getCompany() : ""))
                return true;
            if (!editJobTitle.getText().equals(contact.getJobTitle() != null ? contact.getJobTitle() : ""))
                return true;
            if (!editAddressLine1.getText().equals(contact.getAddressLine1() != null ? contact.getAddressLine1() : ""))
                return true;
            if (!editAddressLine2.getText().equals(contact.getAddressLine2() != null ? contact.getAddressLine2() : ""))
                return true;
            if (!editCountryName.getText().equals(contact.getCountry() != null ? contact.getCountry() : ""))
                return true;
            if (!editField1.getText().equals(contact.getCustom1() != null ? contact.getCustom1() : ""))
                return true;
            if (!editField2.getText().equals(contact.getCustom2() != null ? contact.getCustom2() : ""))
                return true;
        }
        return false;
    }

    @Override
    public void setUnreadNumber(int number) {
        // Shows the count as plain text in the header counter, including 0.
        unreadCount.setText(String.valueOf(number));
    }

    /**
     * Uses the same change check as the back control, but the no-change path finishes without
     * setting a result code here.
     */
    @Override
    public void onBackPressed() {
        closeKeyboard();
        if (anyChanges())
            showUnsavedChangesDialog(this);
        else
            finish();
    }

    /**
     * Discard sets RESULT_CANCELLED and closes the screen; the other button only cancels the
     * dialog, keeping the screen and its edits.
     */
    private void showUnsavedChangesDialog(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(getString(R.string.you_have_unsaved_changes_message));
        alertDialog.setPositiveButton(getString(R.string.yes_discard), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                firebaseAnalyticsLogEvent(TAG, "EditContactDetails__Menu_Discard_Tap");
                setResult(RESULT_CANCELLED);
                finish();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.no_go_back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                firebaseAnalyticsLogEvent(TAG, "EditContactDetails__Menu_Back_Tap");
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Sums getTop up the parent chain until the parent is the root view. For example, a view at 40
     * inside a layout at 200 whose parent is the root returns 240.
     */
    public int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }


    /**
     * Records the latest result for whichever of the two custom fields or notes reported, ignoring
     * other ids. Save stays enabled only while all three last reported valid.
     */
    @Override
    public void validate(ValdetecEditText view, boolean valid) {
        switch (view.getId()) {
            case R.id.contact_detail_edit_field_1:
                edit1Valid = valid;
                break;
            case R.id.contact_detail_edit_field_2:
                edit2Valid = valid;
                break;
            case R.id.contact_detail_edit_notes:
                notesValid = valid;
                break;
        }
        saveButton.setEnabled(edit1Valid && edit2Valid && notesValid);
    }
}
