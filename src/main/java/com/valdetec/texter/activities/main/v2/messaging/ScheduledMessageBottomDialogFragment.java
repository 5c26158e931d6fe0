/*
 * Shows a bottom sheet of actions for one scheduled message, reusing the shared SMS message menu
 * layout. newInstance stores the message, its body and an operator flag in the fragment arguments.
 * onCreateView reads them back, hides the share, forward and read-state items, and keeps copy and
 * delete. Copy puts the body on the clipboard, and delete opens a confirmation dialog whose delete
 * button publishes the message's task id on two topics. Both taps log an analytics event and
 * dismiss the sheet.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.adapters.MessageHolder;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.ValdetecBottomSheetDialogFragment;
import com.valdetec.texter.dto.ScheduledMessage;

public class ScheduledMessageBottomDialogFragment extends ValdetecBottomSheetDialogFragment implements View.OnClickListener {

    private static final String TAG = ScheduledMessageBottomDialogFragment.class.getSimpleName();

    /**
     * Filled from the arguments in onCreateView, so it is set only once the view has been created.
     */
    private ScheduledMessage scheduledMessage;
    private String messageText;
    private boolean isOperator;

    public ScheduledMessageBottomDialogFragment() { }

    /**
     * The values go into arguments rather than constructor parameters, so they come back when
     * Android recreates the fragment through the empty constructor. holder.scheduledMessage must
     * be non-null because its body is read here.
     */
    public static ScheduledMessageBottomDialogFragment newInstance(boolean isOperator, MessageHolder holder) {
        ScheduledMessageBottomDialogFragment fragment = new ScheduledMessageBottomDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", holder.scheduledMessage);
        bundle.putString("message_text", holder.scheduledMessage.body);
        bundle.putBoolean("isOperator", isOperator);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            scheduledMessage = (ScheduledMessage) arguments.getSerializable("message");
            messageText = arguments.getString("message_text");
            isOperator = arguments.getBoolean("isOperator");
        }

        View view = inflater.inflate(R.layout.sms_bottom_sheet_dialog_layout, container, false);

        TextView shareImage = view.findViewById(R.id.sms_menu_bottom_share_image);
        TextView copyText = view.findViewById(R.id.sms_menu_bottom_copy_text);
        TextView forward = view.findViewById(R.id.sms_menu_bottom_forward);
        TextView delete = view.findViewById(R.id.sms_menu_bottom_delete);
        TextView markAsUnread = view.findViewById(R.id.sms_menu_bottom_mark_as_unread);
        TextView markAsRead = view.findViewById(R.id.sms_menu_bottom_mark_as_read);

        // The layout is shared with other message menus, so the items that do not apply to a
        // scheduled message are hidden here.
        shareImage.setVisibility(View.GONE);
        forward.setVisibility(View.GONE);
        markAsUnread.setVisibility(View.GONE);
        markAsRead.setVisibility(View.GONE);

        copyText.setOnClickListener(this);
        delete.setOnClickListener(this);

        // With the operator flag set, the delete item is hidden, which leaves copy as the only
        // possible action.
        if (isOperator) {
            delete.setVisibility(View.GONE);
        }

        // Without text, the copy item is hidden; if the operator flag is also set, the sheet shows
        // no items.
        if (messageText == null || messageText.isEmpty()) {
            copyText.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the copy and delete items have this fragment as their listener, so no other id
        // reaches here.
        switch (view.getId()) {
            case R.id.sms_menu_bottom_copy_text:
                firebaseAnalyticsLogEvent(TAG, "MessageMenu__CopyText_Tap");
                // The body is checked again before copying, and the sheet is dismissed in either
                // case.
                if (messageText != null && !messageText.isEmpty()) {
                    copyToClipBoard(messageText);
                }
                ScheduledMessageBottomDialogFragment.this.dismiss();
                break;
            case R.id.sms_menu_bottom_delete:
                firebaseAnalyticsLogEvent(TAG, "MessageMenu__Delete_Tap");
                // The confirmation dialog is built on the host activity's context and shown before
                // the sheet is dismissed on the next step.
                Context context = getLifecycleActivity();
                showMessageDeleteConfirmationDialog(context);
                ScheduledMessageBottomDialogFragment.this.dismiss();
                break;
        }
    }

    /**
     * Any exception, such as getContext() returning null once the fragment is detached, is caught
     * and printed, so a failed copy does not crash the menu.
     */
    private void copyToClipBoard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("message", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessageDeleteConfirmationDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.are_you_sure_delete_scheduled_message));
        builder.setPositiveButton(getString(R.string.delete_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Publishes the task id first to the scheduling topic and then to the adapter's
                // delete topic; nothing is published if the user cancels.
                ScheduledMessageBottomDialogFragment.this.publish("/messaging/schedule", scheduledMessage.taskId);
                ScheduledMessageBottomDialogFragment.this.publish("/adapter/scheduledMessage/delete", scheduledMessage.taskId);
                FirebaseAnalytics.getInstance(context).logEvent("Conversation__SchMessages_Delete", null);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
