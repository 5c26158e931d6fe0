/*
 * Asks for a new conversation name and publishes the save as a broker event. newInstance stores
 * the conversation holder and its current name in the arguments. onCreateDialog reads them back,
 * picks a group or contact title, pre-fills the field, and keeps Save enabled only while the field
 * has text. On Save, a group publishes /group/save/name with its fingerprint, address, group id,
 * new name and parsed contacts; any other conversation publishes /contact/save/name with a
 * converted Conversation. The keyboard is hidden on both save and cancel.
 */
package com.valdetec.texter.activities.main.v2.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.adapters.ConversationHolder;
import com.valdetec.texter.activities.main.v2.converter.ContactNameConverter;
import com.valdetec.texter.activities.main.v2.fragments.AnalyticsBrokerBoundDialogFragment;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.webclient2.dto.Contact;
import com.valdetec.webclient2.dto.Conversation;

/**
 * RenameDialog
 * It shows a modal for renaming a conversation (contact or group name)
 * This dialog extends the AnalyticsBrokerBoundDialogFragment
 */
public class RenameDialog extends AnalyticsBrokerBoundDialogFragment {
    private static final String TAG = RenameDialog.class.getSimpleName();

    /**
     * Read back from the arguments in onCreateDialog and used later by the Save handler.
     */
    private ConversationHolder conversationHolder;

    /**
     * This dialog helps user to rename conversation title.
     */
    public static RenameDialog newInstance(ConversationHolder conversationHolder, ContactNameConverter contactNameConverter) {
        RenameDialog renameDialog = new RenameDialog();
        Bundle args = new Bundle();

        // With a null holder the arguments stay empty, so the dialog shows the contact title and
        // an empty field.
        if (conversationHolder != null) {
            args.putSerializable("conversationHolder", conversationHolder);

            // The current name is resolved here with the given converter, because only the
            // resulting String is kept in the arguments.
            String existingContactName = conversationHolder.getContactName(contactNameConverter);
            args.putString("existingContactName", existingContactName);
        }

        renameDialog.setArguments(args);

        return renameDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getLifecycleActivity());

        LayoutInflater inflater = getLifecycleActivity().getLayoutInflater();
        View alertDialogView = inflater.inflate(R.layout.edit_contact_name, null);
        alertDialogBuilder.setView(alertDialogView);

        String existingContactName = null;
        final EditText input = (EditText) alertDialogView.findViewById(R.id.contact_name_input);
        input.requestFocus();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Reads back the object stored with putSerializable in newInstance.
            this.conversationHolder = (ConversationHolder)arguments.getSerializable("conversationHolder");
            if (conversationHolder != null && conversationHolder.isGroupConversation()) {
                alertDialogBuilder.setTitle(getString(R.string.group_name_label));
                input.setHint(R.string.group_name_label);
            } else {
                alertDialogBuilder.setTitle(R.string.contact_name_label);
                input.setHint(R.string.contact_name_label);
            }

            existingContactName = getArguments().getString("existingContactName");
        }

        if (existingContactName != null && !existingContactName.isEmpty()) {
            input.setText(existingContactName);
            // Puts the cursor at the end of the pre-filled name, for example after 5 characters
            // for Alice.
            input.setSelection(existingContactName.length()); // needs to be done after setting text
        }

        alertDialogBuilder.setPositiveButton(getString(R.string.save_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Log rename save to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "ConversationList__Rename_Save_Tap");

                hideKeyboard();
                // An empty field saves nothing; the text watcher and show listener keep Save
                // disabled while the field is empty.
                if (!input.getText().toString().isEmpty()) {
                    try {
                        // Any exception while converting, parsing the contacts JSON or publishing
                        // is caught and only logged, so the dialog closes without feedback.
                        Conversation conversation = DtoConversionUtilities.convertToExtendedConversation(conversationHolder);
                        // For a group, the contacts field holds a JSON array that Gson turns into
                        // Contact[], and getGroupId goes through Long.valueOf before publishing.
                        if (conversationHolder.isGroupConversation()) {
                            final Gson gson = new Gson();
                            Contact[] contacts = gson.fromJson(conversationHolder.contacts, Contact[].class );
                            publish("/group/save/name", conversationHolder.fingerprint, conversationHolder.address, Long.valueOf(conversationHolder.getGroupId()), input.getText().toString(), contacts);
                        } else {
                            // A non-group rename sends the converted Conversation together with
                            // the new name.
                            publish("/contact/save/name", conversation, input.getText().toString());
                        }
                    } catch (Exception e) {
                        Log.i("SAVE_GROUP","Parsing contacts error");
                    }

                }
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Log rename cancel tap to Firebase Analytics
                firebaseAnalyticsLogEvent(TAG, "ConversationList__Rename_Cancel_Tap");

                dialog.cancel();
            }
        });

        // The dialog is created before the listeners below so that they can reach its buttons.
        // getButton returns a button only once the dialog is shown, which is the case when the
        // user types.
        final AlertDialog dialog = alertDialogBuilder.create();

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables Save exactly when the field has at least one character; whitespace
                // counts as text.
                if (TextUtils.isEmpty(s)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        final String existingName = existingContactName;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Save starts disabled when there was no name to pre-fill. The setText above ran
                // before the watcher was added, so the watcher never set the initial state.
                if (existingName == null || existingName.isEmpty()) {
                    //make button disabled by default i.e. if it's just phone number and not a registered contact name
                    final AlertDialog mDialog = (AlertDialog) dialogInterface;
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // Requests the soft keyboard when the dialog window appears, to go with requestFocus on
        // the input.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by button, back key or outside touch hides the keyboard here; Save hides it
        // in its own handler.
        super.onCancel(dialog);
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This hides the keyboard from the dialog's window, and needs a non-null activity and dialog.
        inputMethodManager.hideSoftInputFromWindow(getDialog().getWindow().getDecorView().getWindowToken(), 0);
    }
}
