/*
 * Colors each recognised dynamic-field placeholder in a message editor and reports how much the
 * placeholders will change the message's counted length once they are filled in. It uses three
 * parallel arrays: the field names from DynamicFields, the replacement values taken from the
 * contact and from the session's own user data, and a length delta for each field. Index i in each
 * array refers to the same field, so their orders must stay aligned. The arrays are built on the
 * first highlight call and kept for the helper's lifetime, so later edits to the contact or
 * session are not picked up by this instance.
 */
package com.valdetec.texter.activities.main.v2.messaging.messageDynamicFields;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.messaging.messageCharsCounter.CharCounterHelper;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.util.DynamicFields;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;

import java.util.regex.Matcher;

public class DynamicFieldsHelper {
    private static final String TAG = DynamicFieldsHelper.class.getSimpleName();


    private final Context context;
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private String[] dynamicFields = null;
    private String[] dynamicReplacements = null;
    private int[] dynamicFieldsLengthModifiers = null;

    /**
     * May be null when passed in. Whichever builder runs first swaps in an empty-filled Contact,
     * and that same instance then serves both builders.
     */
    private Contact contact;

    public DynamicFieldsHelper(Context context, Contact contact) {
        this.context = context;
        this.contact = contact;
    }

    /**
     * Returns (total length delta of the fields that have values, whether any placeholder has no
     * value). The cast requires the TextView's text to be a Spannable, such as an EditText's
     * Editable; otherwise it throws ClassCastException. Spans are only added here, never removed.
     */
    public Pair<Integer, Boolean> highlightDynamicFieldsIfNeeded(TextView messageEdit) {
        Matcher matcher = DynamicFields.getDynamicFieldsMatcher(messageEdit.getText().toString());

        Boolean emptyFields = false;
        int lengthModifier = 0;

        // Each array is built once, on the first call, and never rebuilt, so every later call
        // reuses the values read at that moment.
        if (dynamicFields == null) {
            dynamicFields = DynamicFields.getDynamicFieldNames();
        }

        if (dynamicReplacements == null) {
            dynamicReplacements = getDynamicReplacements();
        }

        if (dynamicFieldsLengthModifiers == null) {
            dynamicFieldsLengthModifiers = getLengthModifiers();
        }

        // Each regex match is compared by exact equality against every field name. A match that
        // equals no name gets no span and adds nothing to the delta. Example: if the first name is
        // "Ann", that field's delta is 3 - 12 = -9, and two occurrences in the text give -18.
        while (matcher.find()) {
            for (int i = 0; i < dynamicFields.length; i++) {
                if (dynamicFields[i].equals(matcher.group(0))) {
                    // A null or empty value colors the placeholder red and sets the flag without
                    // adding its delta. As a result, the returned length only accounts for fields
                    // that have values.
                    if (dynamicReplacements[i] != null && !dynamicReplacements[i].isEmpty()) {
                        ((Spannable) messageEdit.getText()).setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.dynamic_field_blue)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        lengthModifier += dynamicFieldsLengthModifiers[i];
                    } else {
                        ((Spannable) messageEdit.getText()).setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.dynamic_field_red)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        emptyFields = true;
                    }

                    // Stops at the first matching name, so each placeholder is colored and counted
                    // once.
                    break;
                }
            }
        }

        return new Pair<>(lengthModifier, emptyFields);
    }


    /**
     * The order here defines the index each field name maps to: fourteen contact values followed
     * by seven sender values from the session. The last two entries are the same formatted phone
     * number, so two field names share it.
     */
    private String[] getDynamicReplacements() {
        SessionSaver sessionSaver = SessionSaver.getInstance(context);

        if (contact == null) {
            Log.e(TAG, "getDynamicReplacements(): Contact is null!");
            crashlytics.log("==X getDynamicReplacements(): Contact is null!");

            // Assigning the field means the other builder sees the same empty contact instead of
            // logging again.
            contact = new Contact();
            contact.fillWithEmptyValues();
        }

        return new String[]{
                contact.getFirstName(),
                contact.getLastName(),
                contact.getFullNameFromFirstLast(),
                contact.getCompany(),
                contact.getJobTitle(),
                contact.getEmail(),
                contact.getAddressLine1(),
                contact.getAddressLine2(),
                contact.getCity(),
                contact.getState(),
                contact.getPostalCode(),
                contact.getCountry(),
                contact.getCustom1(),
                contact.getCustom2(),
                sessionSaver.getFirstName(),
                sessionSaver.getLastName(),
                sessionSaver.getDisplayName(),
                sessionSaver.getEmail(),
                sessionSaver.getTitle(),
                TexterStringUtil.beautifyPhoneNumber(sessionSaver.getPhoneNumber()),
                TexterStringUtil.beautifyPhoneNumber(sessionSaver.getPhoneNumber())
        };
    }

    // Each entry is the replacement's UTF-8 length minus the length of the field placeholder it
    // replaces, as the counter measures bytes
    private int[] getLengthModifiers() {
        SessionSaver sessionSaver = SessionSaver.getInstance(context);

        if (contact == null) {
            Log.e(TAG, "getLengthModifiers(): Contact is null!");
            crashlytics.log("==X getLengthModifiers(): Contact is null!");

            contact = new Contact();
            contact.fillWithEmptyValues();
        }

        // Each constant is the placeholder length subtracted for that field. A null value yields
        // just the negative constant, the same result an empty value would give. Example: company
        // "Acme" gives 4 - 9 = -5, and a null company gives -9. The custom fields take their
        // length from the DynamicFields constants. The two phone entries use the formatted
        // number's length() rather than getByteCountForText.
        return new int[]{
                contact.getFirstName() == null ? -12 : CharCounterHelper.getByteCountForText(contact.getFirstName()) - 12,
                contact.getLastName() == null ? -11 : CharCounterHelper.getByteCountForText(contact.getLastName()) - 11,
                contact.getFullNameFromFirstLast() == null ? -6 : CharCounterHelper.getByteCountForText(contact.getFullNameFromFirstLast()) - 6,
                contact.getCompany() == null ? -9 : CharCounterHelper.getByteCountForText(contact.getCompany()) - 9,
                contact.getJobTitle() != null? CharCounterHelper.getByteCountForText(contact.getJobTitle()) - 11 : -11,
                contact.getEmail() == null ? -7 : CharCounterHelper.getByteCountForText(contact.getEmail()) - 7,
                contact.getAddressLine1() == null ? -16 : CharCounterHelper.getByteCountForText(contact.getAddressLine1()) - 16,
                contact.getAddressLine2() != null? CharCounterHelper.getByteCountForText(contact.getAddressLine2()) - 16 : -16,
                contact.getCity() != null? CharCounterHelper.getByteCountForText(contact.getCity()) - 6 : -6,
                contact.getState() != null? CharCounterHelper.getByteCountForText(contact.getState()) - 7 : -7,
                contact.getPostalCode() == null ? -13 : CharCounterHelper.getByteCountForText(contact.getPostalCode()) - 13,
                contact.getCountry() == null ? -9 : CharCounterHelper.getByteCountForText(contact.getCountry()) - 9,
                contact.getCustom1() == null ? -DynamicFields.CUSTOM_FIELD_1.length() : CharCounterHelper.getByteCountForText(contact.getCustom1()) - DynamicFields.CUSTOM_FIELD_1.length(),
                contact.getCustom2() == null ? -DynamicFields.CUSTOM_FIELD_2.length() : CharCounterHelper.getByteCountForText(contact.getCustom2()) - DynamicFields.CUSTOM_FIELD_2.length(),
                sessionSaver.getFirstName() == null ? -15 : CharCounterHelper.getByteCountForText(sessionSaver.getFirstName()) - 15,
                sessionSaver.getLastName() == null ? -14 : CharCounterHelper.getByteCountForText(sessionSaver.getLastName()) - 14,
                sessionSaver.getDisplayName() == null ? -9 : CharCounterHelper.getByteCountForText(sessionSaver.getDisplayName()) - 9,
                sessionSaver.getEmail() == null ? -10 : CharCounterHelper.getByteCountForText(sessionSaver.getEmail()) - 10,
                sessionSaver.getTitle() != null? CharCounterHelper.getByteCountForText(sessionSaver.getTitle()) - 14 : -14,
                sessionSaver.getPhoneNumber() != null? TexterStringUtil.beautifyPhoneNumber(sessionSaver.getPhoneNumber()).length() - 9 : -9,
                sessionSaver.getPhoneNumber() == null ? -17 : TexterStringUtil.beautifyPhoneNumber(sessionSaver.getPhoneNumber()).length() - 17
        };
    }
}
