package com.valdetec.texter.activities.main.v2.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.fragments.AbstractTexterFragment;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.AttachmentDialog;
import com.valdetec.texter.activities.main.v2.messaging.messageCharsCounter.CharCounterHelper;
import com.valdetec.texter.activities.main.v2.messaging.messageCharsCounter.CharCounterInfo;
import com.valdetec.texter.activities.main.v2.messaging.messageDynamicFields.DynamicFieldsHelper;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.skin.ItemAttachmentSingle;
import com.valdetec.texter.util.BitmapCacheHelper;
import com.valdetec.texter.util.ComposerHelper;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.JPEGFilesHelper;
import com.valdetec.texter.util.ValdetecTexterUtil;
import com.valdetec.util.StringUtil;
import com.valdetec.util.Toaster;
import com.valdetec.util.StreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

import valdetec.mobile.translator.TranslationController;

/**
 * The composer of the translator screen. It debounces typing into translation requests, tracks the
 * character limit and dynamic fields, and manages image attachments. Its host activity acts as the
 * presenter and all the listeners.
 */
public class TranslatorComposerFragment extends AbstractTexterFragment implements AttachmentDialog.IOnTempFileSet {

    @Inject
    @Singleton
    @Named("conversationLocalController")
    private ConversationLocalController conversationLocalController;

    private ITranslationComposerListener translationComposerListener;

    private ITranslationErrorListener translationErrorListener;

    private MessageTranslatorActivity activity;

    /**
     * Allows the desired actions to be taken inside {@link MessageTranslatorActivity} when particular events occur
     */
    private ITranslatorPresenter translatorPresenter;

    private static final String TAG = TranslatorComposerFragment.class.getSimpleName();

    private static final String EXTRA_CONVERSATION_DEFAULT_LANGUAGE_CODE = "EXTRA_CONVERSATION_DEFAULT_LANGUAGE_CODE";
    private static final String EXTRA_CONVERSATION_FINGERPRINT = "EXTRA_CONVERSATION_FINGERPRINT";
    private static final String EXTRA_CONVERSATION_MESSAGE_COMPOSER_TEXT = "EXTRA_CONVERSATION_MESSAGE_COMPOSER_TEXT";
    private static final String EXTRA_TCF_MESSAGE_COMPOSER_ATTACHMENTS = "EXTRA_TCF_MESSAGE_COMPOSER_ATTACHMENTS";
    private static final String EXTRA_TCF_MESSAGE_COMPOSER_ATTACHMENTS_URIS = "EXTRA_TCF_MESSAGE_COMPOSER_ATTACHMENTS_URIS";
    private Uri imageUri;
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Keyed by capture time in milliseconds. HashMap iteration order is unspecified, so
     * order-sensitive callers must sort.
     */
    private final Map<Long, Bitmap> attachmentsBitmaps = new HashMap<>();
    private final List<String> attachmentsUris = new ArrayList<>();
    /**
     * Non UI or View related members
     */
    //region
    private DynamicFieldsHelper dynamicFieldsHelper;
    private TranslationController translationController = new TranslationController();
    private String translationLanguageCode;
    private String fingerprint;
    private String composerText;
    private CharCounterHelper charCounterHelper;
    //endregion

    /**
     * UI Views
     */
    //region
    private EditText textEditor;
    private TextView charCounter;
    private LinearLayout attachmentsList;
    private ToggleButton signatureButton;
    private TextView textSignature;
    private LinearLayout signatureWrapper;
    //endregion

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MessageTranslatorActivity. Any other activity throws
        // ClassCastException here, and the host serves as all three listeners.
        MessageTranslatorActivity translatorActivity = (MessageTranslatorActivity) activity;
        translationComposerListener = translatorActivity;
        translationErrorListener = translatorActivity;
        translatorPresenter = translatorActivity;
        charCounterHelper = new CharCounterHelper(activity);
        this.activity = translatorActivity;
    }

    @Override
    public void onDetach() {
        translationComposerListener = null;
        translationErrorListener = null;
        translatorPresenter = null;
        super.onDetach();
    }

    /**
     * Called after the response from the user's action from {@link AttachmentDialog}
     *
     * @param imageUri The image uri
     */
    @Override
    public void onImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    /**
     * Return a fully formed and configured translator composer fragment
     */
    public static TranslatorComposerFragment newInstance(String messageText, String languageCode, String fingerprint, long[] bitmapKeys, String[] uris, Contact contact) {
        TranslatorComposerFragment translatorComposerFragment = new TranslatorComposerFragment();
        Bundle args = new Bundle();
        if (StringUtils.isNotBlank(messageText)) {
            args.putString(EXTRA_CONVERSATION_MESSAGE_COMPOSER_TEXT, messageText);
        }
        if (!StringUtil.isNullOrEmpty(languageCode)) {
            args.putString(EXTRA_CONVERSATION_DEFAULT_LANGUAGE_CODE, languageCode);
        }
        if(!StringUtil.isNullOrEmpty(fingerprint)) {
            args.putString(EXTRA_CONVERSATION_FINGERPRINT, fingerprint);
        }
        args.putLongArray(EXTRA_TCF_MESSAGE_COMPOSER_ATTACHMENTS, bitmapKeys);
        args.putStringArray(EXTRA_TCF_MESSAGE_COMPOSER_ATTACHMENTS_URIS, uris);
        args.putSerializable("EXTRA_MCF_CONTACT", contact);
        translatorComposerFragment.setArguments(args);
        return translatorComposerFragment;
    }

    /**
     * Retrieve and keep the extra data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already run, so activity is set here.
        activity.updateComposerFragmentReference();

        if (getArguments() != null) {
            composerText = getArguments().getString(EXTRA_CONVERSATION_MESSAGE_COMPOSER_TEXT);
            translationLanguageCode = getArguments().getString(EXTRA_CONVERSATION_DEFAULT_LANGUAGE_CODE);
            fingerprint = getArguments().getString(EXTRA_CONVERSATION_FINGERPRINT);
            long[] bitmapKeys = getArguments().getLongArray(EXTRA_TCF_MESSAGE_COMPOSER_ATTACHMENTS);
            if (bitmapKeys != null) {
                attachmentsBitmaps.clear();
                for (Long attachmentKey : bitmapKeys) {
                    // Only keys travel in the arguments. Each bitmap is looked up in the shared
                    // memory cache under the key it was stored with when attached.
                    attachmentsBitmaps.put(attachmentKey, BitmapCacheHelper.getInstance().getBitmapFromMemCache(attachmentKey));
                }
            }
            // Existing lists are replaced, not appended to, when the arguments carry values.
            String[] uris = getArguments().getStringArray(EXTRA_TCF_MESSAGE_COMPOSER_ATTACHMENTS_URIS);
            if (uris != null) {
                attachmentsUris.clear();
                attachmentsUris.addAll(Arrays.asList(uris));
            }
            Contact contact = (Contact) getArguments().getSerializable("EXTRA_MCF_CONTACT");
            dynamicFieldsHelper = new DynamicFieldsHelper(activity, contact);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_translator_composer, container, false);

        textEditor = (EditText) view.findViewById(R.id.item_composer_editor);
        attachmentsList = view.findViewById(R.id.attachments_list);
        charCounter = (TextView) view.findViewById(R.id.item_composer_word_count);
        signatureWrapper = activity.getSignatureWrapper();
        textSignature = view.findViewById(R.id.textview_signature);
        signatureButton = activity.getSignatureButtonView();

        // The watcher is attached before the initial text is set, so restoring composerText below
        // goes through afterTextChanged. That updates the appearance and schedules a translation
        // of the restored text.
        setListeners();

        if (composerText != null) {
            setComposerEditorText(composerText);
            toggleEnglishTextLengthBannerVisibility(composerText);
        } else {
            // With no restored text, the counter is still initialised, for empty input with no
            // highlighted characters.
            updateCharCounter("", 0);
        }

        textEditor.requestFocus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The signature is set up on every resume. updateComposerAppearance is passed as a
        // callback so the counter reflects the signature state.
        SignatureHelper.setupSignature(getContext(),
                signatureWrapper,
                signatureButton,
                textSignature,
                textEditor,
                fingerprint,
                TAG,
                conversationLocalController, this::updateComposerAppearance);
    }

    private void setListeners() {
        TextWatcher twTranslatedText = getTextWatcher();
        textEditor.addTextChangedListener(twTranslatedText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.updateComposerFragmentReference();
    }

    /**
     * Get a textwatcher that allows us to detect when the user intends to actually TYPE/DELETE/MODIFY TEXT
     */
    private TextWatcher getTextWatcher() {
        // A single Handler per watcher debounces typing. Each edit cancels whatever this handler
        // still has queued and re-posts the runnable, so only the last edit in a 500 ms pause
        // triggers a translation. For example, edits at 0, 300 and 700 ms give one translation at
        // about 1200 ms.
        Handler mHandler = new Handler();

        return new TextWatcher() {
            String enteredComposerText;

            /**
             * called after a timeout
             * of 500 MS to send an actual
             * request to the
             * activity/Translation Service
             */
            final Runnable userStoppedTyping = new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached while this was still queued
                    if (translatorPresenter == null || translationComposerListener == null) {
                        return;
                    }
                    //The user has stopped typing so inform the presenter
                    translatorPresenter.finishedEditingText();

                    if (StringUtil.isNullOrEmpty(enteredComposerText)) {
                        //Nothing to translate, show the placeholder instead
                        translationComposerListener.setPlaceholderText();
                    } else {
                        //Translate the message
                        translateMessage(enteredComposerText);
                    }
                }
            };

            @Override
            public void afterTextChanged(Editable aText) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(userStoppedTyping, 500);

                // The runnable reads this field when it runs, not when it was posted, so it always
                // translates the latest text even though the field is set after postDelayed.
                enteredComposerText = aText.toString();

                updateComposerAppearance(enteredComposerText);

                //Ensure the user has not exceeded the maximum English text length
                toggleEnglishTextLengthBannerVisibility(enteredComposerText);

                //request to update the new message
                //placeholder
                translatorPresenter.originalTextChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    /**
     * Can be called from the text watcher, a signature toggle or the signature setup callback. It
     * does nothing when the fragment is not added, the text is null or there is no context.
     */
    private void updateComposerAppearance(String composerTextInput) {
        if (!isAdded()) {
            return;
        }
        if (composerTextInput == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }

        //Ensure we clear all highlighted spans each time we have text change
        charCounterHelper.clearPreviousHighlightsIfNeeded(textEditor);

        //Highlight all custom field data if any exist
        Pair<Integer, Boolean> dynamicFieldsResult = dynamicFieldsHelper.highlightDynamicFieldsIfNeeded(textEditor);

        // first is the number of highlighted field characters, which is passed to the counter and
        // the background colour. second is true when some field lacks data for the contact.
        Integer numberOfCharsHighlighted = dynamicFieldsResult.first;
        Boolean missingFieldInformation = dynamicFieldsResult.second;

        //Show or clear the missing field information error
        if (missingFieldInformation) {
            translationErrorListener.addError(TranslatorViewErrorType.MISSING_FIELD_INFORMATION);
        } else {
            translationErrorListener.removeError(TranslatorViewErrorType.MISSING_FIELD_INFORMATION);
        }

        updateCharCounter(composerTextInput, numberOfCharsHighlighted);

        charCounterHelper.updateBackgroundColor(textEditor,
                activity.isSignatureButtonChecked(),
                "",
                numberOfCharsHighlighted);
    }

    /**
     * Get the string of the composer's message
     * and translate it into the language
     * selected by the user
     *
     * @param messageToTranslate
     */
    private void translateMessage(String messageToTranslate) {
        // Empty or null text sends no request and does not notify the presenter.
        if (StringUtil.isNullOrEmpty(messageToTranslate)) {
            return;
        }
        //Ensure that we update the message body BEFORE we attempt to translate it
        final String translateMessageBody = MessageUtils.updateMessageBodyWithCustomFields(messageToTranslate, true);

        // Language code is chosen by the user
        try {
            translatorPresenter.translationRequested();

            // The callback checks the error and the result independently. An error adds
            // TRANSLATION_FAILED, and a later result with text clears it again.
            translationController.translate(translateMessageBody, translationLanguageCode, fingerprint, (translatedMessage, error) -> {
                // The fragment may have been detached while the translation was on its way
                if (translatorPresenter == null || translationComposerListener == null) {
                    return null;
                }
                if (error != null){
                    translationErrorListener.addError(TranslatorViewErrorType.TRANSLATION_FAILED);
                    crashlytics.log(TAG + "Error Translating Message: " + error.getMessage());
                }

                if (translatedMessage != null){
                    String postTranslatedMessage = translatedMessage.getTranslatedText();
                    if (postTranslatedMessage != null) {
                        //If we received back the Translated Text we wanted to show, we must now remove the "x" for a failed translation
                        if (activity.getErrors().contains(TranslatorViewErrorType.TRANSLATION_FAILED)) {
                            translationErrorListener.removeError(TranslatorViewErrorType.TRANSLATION_FAILED);
                        }
                        String updatedBody = MessageUtils.updateMessageBodyWithCustomFields(postTranslatedMessage, false);

                        //Keep copy of the updated body for usage
                        translationComposerListener.setTranslatedText(updatedBody);

                        //The translation has been received so inform the presenter
                        translatorPresenter.translationReceived();
                    }
                }
                return null;
            });
        } catch (Exception e) {
            crashlytics.log(TAG + "Error Translating Message to: " + translationLanguageCode + "for a conversation with the fingerprint: " + fingerprint);
            Log.e(TAG, "Error Translating Message!");
        }
    }

    /**
     * Get the actual text in the composer, from the composer's editor view
     */
    public String getEditorText() {
        return textEditor.getText().toString();
    }

    /**
     * Capture and collection all of the Keys representing
     * attachments which have been added to the composer
     */
    public long[] getAttachmentBitmapKeys() {
        // Keys come out in HashMap order, not sorted by time.
        long[] bitmapKeys = new long[attachmentsBitmaps.keySet().size()];
        int index = 0;
        for (Long attachmentKey : attachmentsBitmaps.keySet()) {
            bitmapKeys[index] = attachmentKey;
            index++;
        }
        return bitmapKeys;
    }

    public List<String> getAttachmentsUris() {
        return attachmentsUris;
    }

    /**
     * Restore the attachment previews here
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreAttachmentPreview();
    }

    /**
     * Rebuilds the attachment previews from the attachment bitmaps,
     * which are taken from the bitmap cache when the fragment is created
     */
    private void restoreAttachmentPreview() {
        if (attachmentsBitmaps.size() > 0) {
            displayUrlPreviewAttachment();

            // This method runs again after every new image, so the old previews are removed first.
            // Otherwise each rebuild would duplicate the existing items.
            attachmentsList.removeAllViews();

            // Keys are the capture times in milliseconds set in processImageByUri. Sorting keys in
            // descending order therefore puts the newest image first. For example, keys 1000 and
            // 2000 display as 2000, then 1000.
            List<Map.Entry<Long, Bitmap>> list = new ArrayList<>(attachmentsBitmaps.entrySet());

            //Show the most recently added photos first
            Collections.sort(list, (e1, e2) -> {
                Long timeStamp1 = e1.getKey();
                Long timeStamp2 = e2.getKey();

                return timeStamp2.compareTo(timeStamp1);
            });

            for (Map.Entry<Long, Bitmap> entry : list) {
                final ItemAttachmentSingle item = new ItemAttachmentSingle(getLifecycleActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                item.setLayoutParams(layoutParams);
                // Cancelling an item drops its bitmap from the map and the shared cache, drops its
                // path and removes its view. The list is hidden once no bitmaps remain, and the
                // presenter is given the new child count.
                item.setOnCancelClickListener(v -> {
                    attachmentsBitmaps.remove(item.getKey());
                    attachmentsUris.remove(JPEGFilesHelper.getInstance().getPath(item.getKey()));
                    // release the cached bitmap
                    BitmapCacheHelper.getInstance().releaseBitmap(item.getKey());
                    attachmentsList.removeView(item);
                    if (attachmentsBitmaps.size() == 0) {
                        attachmentsList.setVisibility(View.GONE);
                    }

                    translatorPresenter.attachmentsChanged(attachmentsList.getChildCount());
                });
                item.setImage(entry.getKey(), entry.getValue());
                attachmentsList.addView(item);
            }
        } else {
            attachmentsList.setVisibility(View.GONE);
        }

        // The presenter is told the count on every rebuild, including 0 when there are no
        // attachments.
        translatorPresenter.attachmentsChanged(attachmentsList.getChildCount());
    }

    private void displayUrlPreviewAttachment() {
        attachmentsList.setVisibility(View.VISIBLE);
    }

    public void setTranslationLanguageCode(String translationLanguageCode) {
        this.translationLanguageCode = translationLanguageCode;

        //Inform the presenter the user has selected a Language
        translatorPresenter.languageSelected();
    }

    public String getTranslationLanguageCode() {
        return translationLanguageCode;
    }

    /**
     * Translates right away, without the typing delay.
     */
    public void updateTranslation() {
        //Immediately translate the current text from the editor
        translateMessage(String.valueOf(textEditor.getText()));
    }

    /**
     * Update the language of the fragment and issue a translation
     */
    public void updateLanguage(String languageCode) {
        //Update our global language chosen
        setTranslationLanguageCode(languageCode);

        // String.valueOf never returns null, so a translation is always requested here. Empty text
        // is filtered inside translateMessage.
        if (String.valueOf(textEditor.getText()) != null) {
            updateTranslation();
        }
    }

    /**
     * Shows or clears the English text length error
     * depending on whether the text exceeds the maximum
     * character limit
     *
     * @param composerText
     */
    private void toggleEnglishTextLengthBannerVisibility(String composerText) {
        // The limit depends on whether the signature is on, so this is rechecked whenever the
        // signature is toggled.
        if (charCounterHelper.doesInputExceedMaxCharLimit(composerText, activity.isSignatureButtonChecked())) {
            translationErrorListener.addError(TranslatorViewErrorType.ENGLISH_TEXT_LENGTH_EXCEEDED);
        } else {
            translationErrorListener.removeError(TranslatorViewErrorType.ENGLISH_TEXT_LENGTH_EXCEEDED);
        }
    }

    /**
     * Ensure that the text inside
     * the counter displays the correct
     * value based on the current text in the editor
     */
    private void updateCharCounter(String textInput, int dynamicFieldsCharCount) {
        // The counter takes into account the signature state and the number of highlighted
        // dynamic-field characters.
        CharCounterInfo charCounterInfo = charCounterHelper.getCharCounterInfoFor(textInput, activity.isSignatureButtonChecked(), dynamicFieldsCharCount);
        charCounter.setText(charCounterInfo.getText());
        charCounter.setTextColor(charCounterInfo.getTextColor());
    }

    //region Camera/Gallery Intent Handling (Includes Compressing the bitmap, saving a temp uri, etc)

    /**
     * Use the temp imageUri to create a bitmap from
     *
     * @param currentDate current date.
     */
    private void processImageByUri(Timestamp currentDate) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (imageUri == null) {
            ComposerHelper.errorAttachingImage(getString(R.string.null_image_uri),
                    crashlytics,
                    TAG,
                    context);
            return;
        }

        // getting compressed bitmap
        final Bitmap bitmap = ComposerHelper.getCompressedBitmapByUri(imageUri, true, crashlytics, TAG, context);
        if (bitmap == null) {
            ComposerHelper.errorAttachingImage(getString(R.string.null_bitmap),
                    crashlytics,
                    TAG,
                    context);
            return;
        }
        // saving new bitmap to temp file
        imageUri = ComposerHelper.getImageUri(bitmap, imageUri, crashlytics, TAG, context);

        // A null URI means the bitmap could not be saved, so nothing is attached.
        if (imageUri == null) {
            return;
        }

        final Bitmap bitmapStretched = ComposerHelper.getCompressedBitmapByUri(imageUri, false, crashlytics, TAG, context);
        if (bitmapStretched == null) {
            Toaster.forceShowShort(getContext(), context.getString(R.string.cant_get_prepared_image));
            crashlytics.log(TAG + " - " + context.getString(R.string.cant_get_prepared_image));
            return;
        }

        //Pop the image to the attachment's preview
        Long attachmentBitmapKey = currentDate.getTime();
        attachmentsBitmaps.put(attachmentBitmapKey, bitmapStretched);
        attachmentsUris.add(imageUri.getPath());

        BitmapCacheHelper.getInstance().addBitmapToMemoryCache(attachmentBitmapKey, bitmapStretched);
        JPEGFilesHelper.getInstance().addPathToMemory(attachmentBitmapKey, imageUri.getPath());

        restoreAttachmentPreview();
        displayUrlPreviewAttachment();
    }

    public void handleCameraImageCapture() {
        Timestamp currentDate = new Timestamp(System.currentTimeMillis());
        // For the camera, imageUri was set earlier through onImageUri by the attachment dialog.
        // Nothing happens if it is still null.
        if (imageUri != null) {
            initLocalImageUri(imageUri);
            processImageByUri(currentDate);
        }
    }

    public void handleGalleryImageSelection(Intent data) {
        Timestamp currentDate = new Timestamp(System.currentTimeMillis());
        // A gallery result without data attaches nothing.
        if (data.getData() != null) {
            imageUri = null;
            initLocalImageUri(data.getData());
            processImageByUri(currentDate);
        }
    }

    public void handleTemplateSelection(Intent data) {
        // data could contain template
        if (data.hasExtra("template")) {
            String templateText = data.getStringExtra("template");
            // The template arrives encrypted and is decrypted before it is inserted into the
            // editor.
            templateText = Cryptographer.getInstance().decrypt(templateText);
            // adding template to editText
            ComposerHelper.processTemplate(templateText, textEditor);
        }
    }

    /**
     * This is essentially called whenever the user wants to toggle/untoggle
     * the add signature button. The current text vs remaining number of characters
     * changes based on whether the signature is attached or not atm
     */
    public void handleSignatureToggle() {
        // After showing or hiding the signature, the counter, the highlights and the length banner
        // are all recomputed for the new budget.
        textSignature.setVisibility(signatureButton.isChecked() ? View.VISIBLE : View.GONE);
        String composerText = textEditor.getText().toString();
        updateComposerAppearance(composerText);
        toggleEnglishTextLengthBannerVisibility(composerText);
    }


    /**
     * Only clears the pending image URI. Attachments already added are kept.
     */
    public void resetAttachmentViewsAndData() {
        imageUri = null;
    }

    /**
     * Copying image from the gallery/camera to an temporary file
     *
     * @param uri uri of actual image
     */
    private void initLocalImageUri(Uri uri) {
        Activity activity = getLifecycleActivity();

        if (activity == null) {
            return;
        }

        File temporaryFile;

        try {
            temporaryFile = ValdetecTexterUtil.createTempJpegFile(activity);
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return;
        }

        InputStream in;
        try {
            in = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return;
        }

        if (in == null) {
            Log.e(TAG, "Unknown error");
            return;
        }

        FileOutputStream out;
        try {
            out = new FileOutputStream(temporaryFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            StreamUtil.closeQuietly(in);
            return;
        }

        // Transfer bytes from in to out
        byte[] buf = new byte[0x10000];
        int len;

        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            StreamUtil.closeQuietly(in);
            StreamUtil.closeQuietly(out);
            return;
        }

        onImageUri(Uri.fromFile(temporaryFile));
    } //endregion

    private void setComposerEditorText(String text) {
        // The text is set as spannable so that the highlight spans can be applied to it later.
        SpannableString textSpan = new SpannableString(text);
        textEditor.setText(textSpan, TextView.BufferType.SPANNABLE);
    }

    public interface ITranslationComposerListener {
        void setTranslatedText(String translatedText);

        /**
         * Set a placeholder message explaining to the user
         * that a message cannot be sent if there is no text in
         * the composer
         */
        void setPlaceholderText();
    }
}
