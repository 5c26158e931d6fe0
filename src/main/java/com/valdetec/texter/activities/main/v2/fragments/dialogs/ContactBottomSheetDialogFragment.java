/*
 * Shows a bottom sheet of actions for one phone number: call, copy, and optionally text.
 * newInstance stores the number and the text flag in the arguments, and onCreateView reads them
 * back and wires the three rows. onClick then logs analytics for call and copy, runs the chosen
 * action, and dismisses the sheet.
 */
package com.valdetec.texter.activities.main.v2.fragments.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.messaging.MessagesActivity;
import com.valdetec.texter.util.Cryptographer;

public class ContactBottomSheetDialogFragment extends ValdetecBottomSheetDialogFragment implements View.OnClickListener{

    // Constants
    private static final String TAG = ContactBottomSheetDialogFragment.class.getSimpleName();
    /**
     * Argument keys under which newInstance stores the number and the flag, and under which
     * onCreateView reads them back.
     */
    private static final String PHONENUM = "phonenum";
    private static final String TEXTENABLED = "textEnabled";

    /**
     * Set from the arguments in onCreateView. They stay null and false if no arguments were given.
     */
    private String phoneNum;
    private boolean textEnabled;

    /**
     * return new ContactBottomSheetDialogFragment instance
     * @param phoneNum necessary information for the build instance
     */
    public static ContactBottomSheetDialogFragment newInstance(String phoneNum) {
        ContactBottomSheetDialogFragment contactBottomSheetDialogFragment = new ContactBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString(PHONENUM, phoneNum);
        // The one-argument form always stores false, so the text option stays hidden.
        args.putBoolean(TEXTENABLED, false);
        contactBottomSheetDialogFragment.setArguments(args);
        return contactBottomSheetDialogFragment;
    }

    /**
     * return new ContactBottomSheetDialogFragment instance
     * @param phoneNum necessary information for the build instance
     * @param textEnabled whether the text option is shown
     */
    public static ContactBottomSheetDialogFragment newInstance(String phoneNum, boolean textEnabled) {
        ContactBottomSheetDialogFragment contactBottomSheetDialogFragment = new ContactBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString(PHONENUM, phoneNum);
        args.putBoolean(TEXTENABLED, textEnabled);
        contactBottomSheetDialogFragment.setArguments(args);
        return contactBottomSheetDialogFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Getting the contact information
        Bundle arguments  = getArguments();
        if (arguments  != null) {
            phoneNum = arguments.getString(PHONENUM);
            // Defaults to false when the key is absent, which hides the message row.
            textEnabled = arguments.getBoolean(TEXTENABLED, false);
        }
        View view = inflater.inflate(R.layout.contact_bottom_sheet_dialog_layout, container, false);
        TextView messageTextView = (TextView) view.findViewById(R.id.contact_menu_bottom_text);
        TextView callTextView = (TextView) view.findViewById(R.id.contact_menu_bottom_call);
        TextView copyTextView = (TextView) view.findViewById(R.id.contact_menu_bottom_copy);
        messageTextView.setOnClickListener(this);
        callTextView.setOnClickListener(this);
        copyTextView.setOnClickListener(this);
        // With text off, the message row is GONE rather than INVISIBLE, so it takes no space and
        // cannot be tapped even though its listener is set.
        messageTextView.setVisibility(textEnabled ? View.VISIBLE : View.GONE);
        return view;
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped row; only the three rows wired in onCreateView lead
        // here. Unlike call and copy, the text action logs no analytics event.
        switch (v.getId()) {
            case R.id.contact_menu_bottom_call:
                // Log call tap to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "ContactDetails__Menu_Call_Tap");

                calContact(phoneNum);
                dismiss();
                break;
            case R.id.contact_menu_bottom_copy:
                // Log copy tap to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "ContactDetails__Menu_Copy_Tap");

                copyToClipBoard(phoneNum);
                dismiss();
                break;
            case R.id.contact_menu_bottom_text:
                textContact(phoneNum);
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Copying phone number to clipboard
     * @param phoneNum number to be copied.
     */
    private void copyToClipBoard(String phoneNum) {
        try {
            // getContext() is null once the fragment is detached. The resulting exception, like
            // any other here, is caught and only printed, so no toast appears.
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is fixed to message; a paste uses only the number text.
            ClipData clip = ClipData.newPlainText("message", phoneNum);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), "Copied",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open message screen to text current contact
     * @param phoneNum number to be texted.
     */
    private void textContact(String phoneNum) {
        Intent intent = new Intent(getContext(), MessagesActivity.class);
        // MessagesActivity receives the number under TEXTTO_NUMBER as the output of
        // Cryptographer's staticEncrypt, not as the raw string.
        intent.putExtra("TEXTTO_NUMBER", Cryptographer.getInstance().staticEncrypt(phoneNum));
        startActivity(intent);
        dismiss();
    }

    /**
     * Calling current contact
     * @param phoneNum number to be called.
     */
    private void calContact(String phoneNum) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // normalizeNumber strips formatting before the tel: Uri is built; for example, 555-123
        // 4567 becomes 5551234567. ACTION_DIAL only fills in the dialer and does not place the
        // call.
        callIntent.setData(Uri.parse("tel:" + PhoneNumberUtils.normalizeNumber(phoneNum)));
        // Wrapping the intent in a chooser lets the user pick among dialer apps, under the
        // contact_menu_call title.
        startActivity(Intent.createChooser(callIntent, getString(R.string.contact_menu_call)));
        dismiss();
    }
}
