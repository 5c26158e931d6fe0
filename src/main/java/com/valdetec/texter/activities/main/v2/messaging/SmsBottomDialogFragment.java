/*
 * Everything the menu needs is captured in newInstance: the serialized message, the text to copy
 * or forward (a translation when one applies), and the operator and inbound flags. onCreateView
 * reads these back and shows only the actions that fit the message. onClick logs an event, carries
 * out the chosen action and then dismisses the sheet. Delete and read state are published as
 * topics carrying the message ids, copy uses the clipboard, and forward opens MessagesActivity
 * with the text. Image sharing is asynchronous and runs from the activity and application context,
 * because the sheet has already been dismissed.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.adapters.MessageHolder;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.ValdetecBottomSheetDialogFragment;
import com.valdetec.texter.activities.main.v2.loader.GlideLoader;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.ImageUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Long-press menu of a sent or received message: share its image, copy or forward its text,
 * delete it (not for operators), and mark an inbound message read or unread.
 */
public class SmsBottomDialogFragment extends ValdetecBottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Tag for the analytics events sent from this menu.
     */
    private static final String TAG = SmsBottomDialogFragment.class.getSimpleName();

    /**
     * Null when there are no arguments, which hides sharing, delete and both read options.
     */
    private Message message;
    /**
     * Already trimmed; a blank value hides copy and forward.
     */
    private String messageText;
    /**
     * Operators get no delete option.
     */
    private boolean isOperator;
    private boolean isInbound;

    /**
     * Kept empty so the framework can recreate the fragment. All state comes from the arguments
     * bundle.
     */
    public SmsBottomDialogFragment() { }

    /**
     * holder.message must be non-null. With the translator on, a translated inbound message is
     * copied and forwarded as the translation shown in its bubble.
     */
    public static SmsBottomDialogFragment newInstance(boolean isOperator, MessageHolder holder, boolean isTranslatorEnabled) {
        // The body is the default; the translation replaces it only when the translator is on, the
        // message is inbound and the translated text is non-blank.
        String text = holder.message.body;
        if (isTranslatorEnabled && holder.type == MessageHolder.INBOUND && holder.translatedMessage != null
                && StringUtils.isNotBlank(holder.translatedMessage.getTranslatedText())) {
            text = holder.translatedMessage.getTranslatedText();
        }

        SmsBottomDialogFragment fragment = new SmsBottomDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", holder.message);
        // For example, "  hi \n" is stored as "hi"; a null body with no translation stays null.
        bundle.putString("message_text", text != null ? text.trim() : null);
        bundle.putBoolean("isOperator", isOperator);
        bundle.putBoolean("isInbound", holder.type == MessageHolder.INBOUND);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields are read from the arguments each time the view is built, so a recreated sheet
        // gets the same state back.
        Bundle arguments = getArguments();
        if (arguments != null) {
            message = (Message) arguments.getSerializable("message");
            messageText = arguments.getString("message_text");
            isOperator = arguments.getBoolean("isOperator");
            isInbound = arguments.getBoolean("isInbound");
        }

        View view = inflater.inflate(R.layout.sms_bottom_sheet_dialog_layout, container, false);

        TextView shareImage = view.findViewById(R.id.sms_menu_bottom_share_image);
        TextView copyText = view.findViewById(R.id.sms_menu_bottom_copy_text);
        TextView forward = view.findViewById(R.id.sms_menu_bottom_forward);
        TextView delete = view.findViewById(R.id.sms_menu_bottom_delete);
        TextView markAsUnread = view.findViewById(R.id.sms_menu_bottom_mark_as_unread);
        TextView markAsRead = view.findViewById(R.id.sms_menu_bottom_mark_as_read);

        shareImage.setOnClickListener(this);
        copyText.setOnClickListener(this);
        forward.setOnClickListener(this);
        delete.setOnClickListener(this);
        markAsUnread.setOnClickListener(this);
        markAsRead.setOnClickListener(this);

        boolean hasText = StringUtils.isNotBlank(messageText);
        // Sharing is offered only when the message has attachments.
        shareImage.setVisibility(message != null && message.hasAttachments ? View.VISIBLE : View.GONE);
        copyText.setVisibility(hasText ? View.VISIBLE : View.GONE);
        forward.setVisibility(hasText ? View.VISIBLE : View.GONE);
        // Delete is hidden for operators and whenever no message was passed in.
        delete.setVisibility(isOperator || message == null ? View.GONE : View.VISIBLE);
        // Read state applies to inbound messages only, and only the opposite state is offered.
        markAsUnread.setVisibility(isInbound && message != null && message.read ? View.VISIBLE : View.GONE);
        markAsRead.setVisibility(isInbound && message != null && !message.read ? View.VISIBLE : View.GONE);

        firebaseAnalyticsLogEvent(TAG, "MessageMenu__View");
        return view;
    }

    @Override
    public void onClick(View view) {
        // Can be null after detach; share and forward need it, but copy and the published actions
        // do not.
        Activity activity = getLifecycleActivity();
        switch (view.getId()) {
            case R.id.sms_menu_bottom_share_image:
                firebaseAnalyticsLogEvent(TAG, "MessageMenu__ShareImage_Tap");
                if (activity != null) {
                    shareImage(activity, message.id);
                }
                break;
            case R.id.sms_menu_bottom_copy_text:
                firebaseAnalyticsLogEvent(TAG, "MessageMenu__CopyText_Tap");
                copyToClipBoard(messageText);
                break;
            case R.id.sms_menu_bottom_forward:
                firebaseAnalyticsLogEvent(TAG, "MessageMenu__Forward_Tap");
                if (activity != null) {
                    // Opens a new conversation with the text in the composer; recipients are
                    // picked there.
                    Intent intent = new Intent(activity, MessagesActivity.class);
                    // The text is encrypted with staticEncrypt before it travels in the intent
                    // under the MESSAGE_TEXT key.
                    intent.putExtra(MessagesActivity.MESSAGE_TEXT, Cryptographer.getInstance().staticEncrypt(messageText));
                    activity.startActivity(intent);
                }
                break;
            case R.id.sms_menu_bottom_delete:
                firebaseAnalyticsLogEvent(TAG, "MessageMenu__Delete_Tap");
                // The component deletes the local row and then the cloud message; the list drops
                // the row at once.
                publish("/account/message/delete", message._id, message.id);
                publish("/adapter/message/delete", message.id);
                break;
            case R.id.sms_menu_bottom_mark_as_unread:
                firebaseAnalyticsLogEvent(TAG, "MessageMenu__MarkUnread_Tap");
                // The menu shows only the state opposite to the current one, so each tap flips the
                // read flag.
                publish("/account/message/unread", message.id);
                break;
            case R.id.sms_menu_bottom_mark_as_read:
                firebaseAnalyticsLogEvent(TAG, "MessageMenu__MarkRead_Tap");
                publish("/account/message/read", message.id);
                break;
        }
        // Runs after every click, including ids not handled above.
        dismiss();
    }

    private void copyToClipBoard(String text) {
        try {
            // Any failure here, such as a missing context, is caught and printed, so the copy
            // simply does not happen.
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("message", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the message's image, writes it to a temp JPEG and offers it to other apps. The sheet is
     * already gone by then, so the activity starts the chooser.
     */
    private static void shareImage(final Activity activity, long messageId) {
        // The application context is used for the loader, Glide and the temp file, so the work is
        // not tied to the dismissed sheet.
        final Context appContext = activity.getApplicationContext();
        // The callback is built for messageId and started by the no-argument run() at the end; the
        // image work is done in the overridden run(String).
        GlideLoader.getInstance(appContext).new CallbackWithImageUrl(messageId) {
            @Override
            public void run(String imageUrl) {
                // addHeaders adds request headers to the image URL before Glide loads it as a
                // bitmap.
                Glide.with(appContext)
                        .asBitmap()
                        .load(GlideLoader.addHeaders(appContext, imageUrl))
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The bitmap is saved at quality 100; a null file means saving
                                // failed, and nothing is shared then or once the activity is
                                // finishing.
                                File file = ImageUtils.saveCompressedFile(appContext, resource, 100);
                                if (file == null || activity.isFinishing()) {
                                    return;
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/jpeg");
                                // The authority is the package name plus a fixed suffix, and it
                                // has to match the FileProvider declared for the app or
                                // getUriForFile throws.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(appContext,
                                        appContext.getPackageName() + ".com.valdetec.texter.provider", file));
                                // Without this grant the receiving app could not read the content
                                // URI.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_image)));
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }
        }.run();
    }
}
