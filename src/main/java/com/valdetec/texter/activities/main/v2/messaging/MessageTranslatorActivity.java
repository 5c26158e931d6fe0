/*
 * Hosts a composer fragment and a translation fragment for writing a message and previewing its
 * translation, then hands the result back to the launching screen. Data from the launching intent
 * is read once in initData, passed to both fragments, and used to seed the send-button state. The
 * fragments report back through the presenter, error-listener and composer-listener methods. Each
 * of these updates shared flags and the error set, then recomputes whether Send is enabled.
 * Closing and sending both collect the composer's state into a result intent and finish. The two
 * paths differ only in which extras they set and which analytics event they log.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentTransaction;

import com.valdetec.texter.R;
import com.valdetec.texter.activities.dialog.DialogFactory;
import com.valdetec.texter.activities.main.v2.AbstractRoboFragmentActivity;
import com.valdetec.texter.activities.main.v2.TemplatesActivity;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.AttachmentDialog;
import com.valdetec.texter.activities.main.v2.store.CapabilityManager;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.ComposerHelper;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MessageTranslatorActivity extends AbstractRoboFragmentActivity
    implements
        TranslatorComposerFragment.ITranslationComposerListener,
        TranslatorMessageTranslationFragment.ITranslationLanguageChangeListener,
        ITranslationErrorListener,
        ITranslatorPresenter,
        View.OnClickListener {

    /**
     * Request code for the templates screen; onActivityResult routes an OK result with this code
     * to the composer's handleTemplateSelection.
     */
    public static final int REQUEST_TEMPLATE = 3871;
    /**
     * Result key for the encrypted translated text; sendPressed sets it only when the translation
     * is non-empty.
     */
    public static final String TRANSLATOR_TRANSLATED_MESSAGE_TO_SEND = "TRANSLATOR_TRANSLATED_MESSAGE_TO_SEND";
    /**
     * Result key for the encrypted editor text on the send path; the close path uses
     * TRANSLATOR_ENGLISH_MESSAGE_BODY_TEXT instead.
     */
    public static final String TRANSLATOR_ENGLISH_MESSAGE_TO_SEND = "TRANSLATOR_ENGLISH_MESSAGE_TO_SEND";
    /**
     * Result key for the composer's attachment bitmap keys, written on both the send and close
     * paths.
     */
    public static final String TRANSLATOR_KEYS_FOR_ATTACHMENTS_TO_SEND = "TRANSLATOR_KEYS_FOR_ATTACHMENTS_TO_SEND";
    /**
     * Result key for attachment URIs, stored as a string ArrayList extra.
     */
    public static final String TRANSLATOR_URIS_FOR_ATTACHMENTS_TO_SEND = "TRANSLATOR_URIS_FOR_ATTACHMENTS_TO_SEND";
    /**
     * Result key for the encrypted translation language code, written on both result paths;
     * initData reads the language from a different extra.
     */
    public static final String TRANSLATOR_DEFAULT_LANGUAGE = "TRANSLATOR_DEFAULT_LANGUAGE";
    /**
     * Result key for the globe toggle's checked state, written only on the close path.
     */
    public static final String TRANSLATOR_GLOBE_ENABLED = "TRANSLATOR_GLOBE_ENABLED";
    /**
     * Result key for the encrypted editor text when the screen is closed without sending.
     */
    public static final String TRANSLATOR_ENGLISH_MESSAGE_BODY_TEXT = "TRANSLATOR_ENGLISH_MESSAGE_BODY_TEXT";
    /**
     * Read from the launching intent to seed the signature toggle, and written back to the result
     * from the toggle's current state.
     */
    public static final String TRANSLATOR_SIGNATURE_ENABLED = "TRANSLATOR_SIGNATURE_ENABLED";

    private static final String TAG = MessageTranslatorActivity.class.getSimpleName();
    /**
     * Active errors; a non-empty set disables Send and supplies the banner text, and as a set it
     * keeps one entry per type however often it is added.
     */
    private final Set<TranslatorViewErrorType> errors = new HashSet<>();
    /**
     * Cached composer reference, assigned only by updateComposerFragmentReference;
     * originalTextChanged and languageSelected read the editor through it, while the other methods
     * look the fragment up by tag each time.
     */
    TranslatorComposerFragment composerFragment;
    /**
     * Stays null when the intent lacks the extra, and is passed to both fragments as their
     * starting language.
     */
    private String conversationDefaultLanguageCode;
    /**
     * Either the intent's fingerprint or the new_conversation_text string, which isNewConversation
     * compares against.
     */
    private String fingerprint;
    private String englishText;
    /**
     * Attachment keys from the intent; their count seeds numberOfAttachments.
     */
    private long[] attachmentBitmaps;
    private Contact contact;
    private ToggleButton globeButton;
    /**
     * True when the compliance capability is on, which shows the agreement banner and restyles the
     * send button.
     */
    private boolean isFarmers;
    private LinearLayout complianceAgreementBanner;
    private TextView complianceAgreementTextView;
    private TextView errorBannerView;
    /**
     * Seeded with the decrypted intent text and refreshed on originalTextChanged; textIsValid
     * requires it to be non-empty.
     */
    private String originalText = "";
    /**
     * Last translation copied from the translation fragment in translationReceived; it must be
     * non-empty for the text to count as valid.
     */
    private String translation = "";
    /**
     * Any positive count lets Send be enabled even when the text is not valid.
     */
    private int numberOfAttachments = 0;
    /**
     * Stays empty until the intent supplies a default or languageSelected runs; null or empty
     * blocks sending.
     */
    private String languageCode = "";
    /**
     * Set by translationRequested and cleared by translationReceived or a TRANSLATION_FAILED
     * error; while true, the text is not valid.
     */
    private boolean isTranslating = false;
    /**
     * True from originalTextChanged until finishedEditingText; while true, Send stays disabled.
     */
    private boolean isTyping = false;
    private Button sendButton;
    private String[] attachmentUris;
    /**
     * Used only to seed the signature toggle; later checks read the toggle itself.
     */
    private boolean signatureEnabled = false;
    private LinearLayout signatureWrapper;
    private ToggleButton signatureButton;
    private ImageButton attachButton;
    private ImageButton templatesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_translator);

        // Must run before the views are set up, because the signature toggle takes its initial
        // state from signatureEnabled, and before initFragments, which passes the intent data on.
        initData(getIntent());

        ((ImageView) findViewById(R.id.item_message_translator_back))
                .setOnClickListener(v -> closeTranslatorFrom(BackRequestTrigger.BACK_BUTTON));

        // Views must be found first, because setListeners and setViewsForFarmers dereference these
        // fields.
        setViewsAndVisibility();
        setListeners();
        setViewsForFarmers();

        // After recreation the fragment manager restores both fragments under the same tags, so
        // adding them again would duplicate them.
        if (savedInstanceState == null) {
            initFragments();
        }
    }

    private void setViewsAndVisibility() {
        errorBannerView = findViewById(R.id.translator_error_banner);
        attachButton = findViewById(R.id.item_composer_attach);
        templatesButton = findViewById(R.id.item_composer_templates);
        signatureWrapper = findViewById(R.id.item_composer_signature_wrapper);
        signatureButton = findViewById(R.id.item_composer_signature);
        globeButton = findViewById(R.id.item_composer_translate);
        sendButton = findViewById(R.id.item_composer_send);
        complianceAgreementBanner = findViewById(R.id.compliance_agreement_banner);
        complianceAgreementTextView = findViewById(R.id.compliance_agreement_text);

        // The globe starts checked; its state is returned as TRANSLATOR_GLOBE_ENABLED on close.
        globeButton.setChecked(true);
        signatureButton.setChecked(signatureEnabled);

        // GONE rather than INVISIBLE, so the hidden templates button takes no layout space.
        int templatesVisibility = CapabilityManager.templatesEnabled(this) ? View.VISIBLE : View.GONE;

        templatesButton.setVisibility(templatesVisibility);
    }

    private void setListeners() {
        // All five buttons share onClick, which dispatches by view id.
        attachButton.setOnClickListener(this);
        templatesButton.setOnClickListener(this);
        signatureButton.setOnClickListener(this);
        globeButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    /**
     * Distinguishes a close from the back arrow or back key from one triggered by the globe; it
     * changes only the analytics event name.
     */
    private enum BackRequestTrigger {
        BACK_BUTTON,
        GLOBE_ICON
    }

    private void setViewsForFarmers() {
        isFarmers = CapabilityManager.complianceEnabled(this);

        // With compliance on, the banner text is filled in and shown and the send button gets its
        // alternate background; otherwise the banner is hidden.
        if (isFarmers) {
            //handle compliance stuff and show banner
            ComposerHelper.setupComplianceAgreementBanner(this, complianceAgreementTextView);
            complianceAgreementBanner.setVisibility(View.VISIBLE);
            sendButton.setBackgroundResource(R.drawable.send_button_farmers);
        } else {
            complianceAgreementBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; an id not listed here does nothing.
        switch (v.getId()) {
            case R.id.item_composer_templates:
                CommonUtil.closeKeyboard(this);

                handleTemplatesButtonClick();

                break;
            case R.id.item_composer_signature:
                // The toggle button flips its own checked state; the composer handles the rest.
                getComposerFragment().handleSignatureToggle();
                break;
            case R.id.item_composer_attach:
                // Without the MMS capability, an upgrade alert replaces the attachment dialog, and
                // the keyboard is left open.
                if (!CapabilityManager.mmsEnabled(this)) {
                    DialogFactory.generateOneButtonAlertDialog(
                            this,
                            getString(R.string.mms_message),
                            getString(R.string.upgrade_title),
                            false,
                            0,
                            false)
                            .show();
                } else {
                    CommonUtil.closeKeyboard(this);

                    handleAttachButtonClicked();
                }

                break;
            case R.id.item_composer_translate:
                // The globe works as a close button that turns translation off.
                globeWasPressed();
                break;

            case R.id.item_composer_send:
                sendPressed();
                break;
        }
    }

    /**
     * Results from the attachment flow come back through onActivityResult and are matched against
     * AttachmentDialog's request codes.
     */
    private void handleAttachButtonClicked() {
        AttachmentDialog dialog = AttachmentDialog.newInstance();
        dialog.show(getSupportFragmentManager(), getString(R.string.attachment_dialog_tag));
    }

    private void handleTemplatesButtonClick() {
        Intent templatesActivity = new Intent(this, TemplatesActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing TemplatesActivity in the task and clears
        // any activities above it, instead of stacking a new instance.
        templatesActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(templatesActivity, REQUEST_TEMPLATE);
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled; any other result code is ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            handleSuccess(requestCode, data);
        } else if (resultCode == RESULT_CANCELED) {
            handleCancel(requestCode, data);
        }
    }

    /**
     * Unknown request codes are ignored; a camera capture passes no intent data to the composer,
     * while a gallery pick or template selection passes the returned intent.
     */
    private void handleSuccess(final int requestCode, final Intent data) {
        TranslatorComposerFragment composerFragment = getComposerFragment();

        switch (requestCode) {
            case AttachmentDialog.REQUEST_IMAGE_CAPTURE:
                composerFragment.handleCameraImageCapture();
                break;

            case AttachmentDialog.ACTIVITY_SELECT_IMAGE:
                composerFragment.handleGalleryImageSelection(data);
                break;

            case REQUEST_TEMPLATE:
                composerFragment.handleTemplateSelection(data);
                break;

            default:
                break;
        }
    }

    /**
     * A cancelled camera or gallery request resets the composer's attachment state; a cancelled
     * template request changes nothing.
     */
    private void handleCancel(final int requestCode, final Intent data) {
        TranslatorComposerFragment composerFragment = getComposerFragment();

        switch (requestCode) {
            case AttachmentDialog.REQUEST_IMAGE_CAPTURE:
            case AttachmentDialog.ACTIVITY_SELECT_IMAGE:
                composerFragment.resetAttachmentViewsAndData();
                break;
            default:
                break;
        }
    }

    /**
     * Logs the close event, returns the composer's draft state as the result, hides the keyboard
     * and finishes.
     */
    private void closeTranslatorFrom(BackRequestTrigger backRequestTrigger) {
        // Built while the composer is still attached, so the length reflects the current editor
        // text.
        Bundle payload = AnalyticsHelper.createBundleTextLengthAndIsNewConversation(getComposerTextLength(), isNewConversation());
        String eventName = "Translator__Close_Button_Tap";

        // For example, the globe trigger logs "Translator__Translation_Turned_Off", and the back
        // trigger keeps "Translator__Close_Button_Tap".
        if (backRequestTrigger == BackRequestTrigger.GLOBE_ICON) {
            eventName = "Translator__Translation_Turned_Off";
        }

        firebaseAnalyticsLogEvent(TAG, eventName, payload);

        // The result has to be set before finish() for the caller to receive it.
        setResult(RESULT_CANCELED, getIntentWithResult());

        CommonUtil.closeKeyboard(this);

        finish();
    }

    /**
     * Super is not called, so the system back key always closes through closeTranslatorFrom with a
     * result attached.
     */
    @Override
    public void onBackPressed() {
        closeTranslatorFrom(BackRequestTrigger.BACK_BUTTON);
    }

    /**
     * Returns an empty intent when the composer is not found; otherwise the text and language code
     * are encrypted before being stored.
     */
    private Intent getIntentWithResult() {
        TranslatorComposerFragment composerFragment = getComposerFragment();
        Intent data = new Intent();

        if (composerFragment != null) {
            data.putExtra(TRANSLATOR_ENGLISH_MESSAGE_BODY_TEXT, Cryptographer.getInstance().encrypt(composerFragment.getEditorText()));
            data.putExtra(TRANSLATOR_DEFAULT_LANGUAGE, Cryptographer.getInstance().encrypt(composerFragment.getTranslationLanguageCode()));
            data.putExtra(TRANSLATOR_KEYS_FOR_ATTACHMENTS_TO_SEND, composerFragment.getAttachmentBitmapKeys());
            // The cast requires the composer's URI list to be an ArrayList at runtime; any other
            // list type throws ClassCastException.
            data.putStringArrayListExtra(TRANSLATOR_URIS_FOR_ATTACHMENTS_TO_SEND, (ArrayList<String>) composerFragment.getAttachmentsUris());
            data.putExtra(TRANSLATOR_GLOBE_ENABLED, globeButton.isChecked());
            data.putExtra(TRANSLATOR_SIGNATURE_ENABLED, signatureButton.isChecked());
        }

        return data;
    }

    /**
     * Uses the same tag initFragments assigns; it returns null before that transaction has
     * executed, because commit() is asynchronous.
     */
    public TranslatorComposerFragment getComposerFragment() {
        return (TranslatorComposerFragment) getSupportFragmentManager()
                .findFragmentByTag(TranslatorComposerFragment.class.getSimpleName());
    }

    public TranslatorMessageTranslationFragment getMessageTranslationFragment() {
        return (TranslatorMessageTranslationFragment) getSupportFragmentManager()
                .findFragmentByTag(TranslatorMessageTranslationFragment.class.getSimpleName());
    }

    private void initData(Intent intent) {
        Bundle bundle = intent.getExtras();

        // With no extras at all, every field keeps its default.
        if (bundle != null) {
            // One decrypted value feeds both originalText, used by the send check, and
            // englishText, passed to the composer.
            originalText = englishText = Cryptographer.getInstance()
                    .staticDecrypt(bundle.getString("MESSAGE_TEXT"));

            // Presence is checked with get() before using the typed getter.
            if (bundle.get("EXTRA_MCF_ATTACHMENTS") != null) {
                attachmentBitmaps = bundle.getLongArray("EXTRA_MCF_ATTACHMENTS");
                // For example, two keys from the intent give numberOfAttachments 2, which alone
                // can satisfy the attachment condition for sending.
                numberOfAttachments = attachmentBitmaps.length;
            }

            if (bundle.get("EXTRA_MCF_ATTACHMENTS_URIS") != null) {
                attachmentUris = bundle.getStringArray("EXTRA_MCF_ATTACHMENTS_URIS");
            }

            if (bundle.get("EXTRA_MCF_CONVERSATION_DEFAULT_LANGUAGE_CODE") != null) {
                conversationDefaultLanguageCode = bundle.getString("EXTRA_MCF_CONVERSATION_DEFAULT_LANGUAGE_CODE");
                // Seeding languageCode here keeps the missing-language condition from blocking
                // Send on a conversation that already has a default.
                languageCode = conversationDefaultLanguageCode;
            }

            if (bundle.get(TRANSLATOR_SIGNATURE_ENABLED) != null) {
                signatureEnabled = bundle.getBoolean(TRANSLATOR_SIGNATURE_ENABLED, false);
            }

            if (bundle.get("EXTRA_MCF_FINGERPRINT") != null) {
                fingerprint = bundle.getString("EXTRA_MCF_FINGERPRINT");
            } else {
                // This same string is what isNewConversation tests for.
                fingerprint = getString(R.string.new_conversation_text);
            }

            if (bundle.get("EXTRA_MCF_CONTACT") != null) {
                // When absent, contact stays null and checkIfSendingIsAllowed never enables Send.
                contact = (Contact) bundle.getSerializable("EXTRA_MCF_CONTACT");
            }
        }
    }

    /**
     * Both fragments are added in one transaction under tags equal to their simple class names,
     * which is how the lookup methods find them.
     */
    private void initFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.translated_message_wrapper, TranslatorMessageTranslationFragment
                .newInstance(conversationDefaultLanguageCode, contact), TranslatorMessageTranslationFragment.class.getSimpleName());

        transaction.add(R.id.message_translator_composer_wrapper,
                TranslatorComposerFragment.newInstance(
                        englishText,
                        conversationDefaultLanguageCode,
                        fingerprint,
                        attachmentBitmaps,
                        attachmentUris,
                        contact),
                TranslatorComposerFragment.class.getSimpleName());

        transaction.commit();
    }

    /**
     * Forwards the composer's request to the translation fragment, and does nothing if that
     * fragment is not attached.
     */
    @Override
    public void setPlaceholderText() {
        TranslatorMessageTranslationFragment messageTranslation = getMessageTranslationFragment();

        if (messageTranslation != null) {
            messageTranslation.setPlaceholderText();
        }
    }

    /**
     * Same forwarding as setPlaceholderText, carrying the translated text.
     */
    @Override
    public void setTranslatedText(String translatedText) {
        TranslatorMessageTranslationFragment messageTranslation = getMessageTranslationFragment();

        if (messageTranslation != null) {
            messageTranslation.setTranslatedText(translatedText);
        }
    }

    /**
     * A failed translation also clears isTranslating, yet the error in the set still keeps Send
     * disabled until it is removed.
     */
    @Override
    public void addError(TranslatorViewErrorType error) {
        if (error == TranslatorViewErrorType.TRANSLATION_FAILED) {
            isTranslating = false;
        }

        errors.add(error);

        updateTranslationErrorBanner();
        checkIfSendingIsAllowed();
    }

    /**
     * Removing a type that is not present changes nothing, but the banner and Send state are still
     * refreshed.
     */
    @Override
    public void removeError(TranslatorViewErrorType error) {
        errors.remove(error);

        updateTranslationErrorBanner();
        checkIfSendingIsAllowed();
    }

    /**
     * Builds a result like the close path, but with the send-specific text key and no globe flag.
     * It uses RESULT_CANCELED just as closing does, so the two paths differ only in their extras.
     */
    public void sendPressed() {
        TranslatorComposerFragment composerFragment = getComposerFragment();
        TranslatorMessageTranslationFragment messageTranslationFragment = getMessageTranslationFragment();
        Intent data = new Intent();

        if (composerFragment != null) {
            data.putExtra(TRANSLATOR_ENGLISH_MESSAGE_TO_SEND, Cryptographer.getInstance().encrypt(composerFragment.getEditorText()));
            data.putExtra(TRANSLATOR_KEYS_FOR_ATTACHMENTS_TO_SEND, composerFragment.getAttachmentBitmapKeys());
            data.putStringArrayListExtra(TRANSLATOR_URIS_FOR_ATTACHMENTS_TO_SEND, (ArrayList<String>) composerFragment.getAttachmentsUris());
            data.putExtra(TRANSLATOR_DEFAULT_LANGUAGE, Cryptographer.getInstance().encrypt(composerFragment.getTranslationLanguageCode()));
            data.putExtra(TRANSLATOR_SIGNATURE_ENABLED, isSignatureButtonChecked());
        }

        if (messageTranslationFragment != null) {

            String translatedText = messageTranslationFragment.getTranslation();

            // A null or empty translation leaves the extra out entirely, as with an
            // attachment-only message.
            if (!StringUtil.isNullOrEmpty(translatedText)) {
                data.putExtra(TRANSLATOR_TRANSLATED_MESSAGE_TO_SEND, Cryptographer.getInstance().encrypt(translatedText));
            }
        }

        setResult(RESULT_CANCELED, data);

        CommonUtil.closeKeyboard(this);

        finish();

        // Runs after finish(), which only schedules teardown, so this call still executes.
        firebaseAnalyticsLogEvent(TAG, "Translator__Send_Button_Tap");
    }

    /**
     * Passes the new code to the composer and shows the placeholder when the editor is empty.
     * Analytics records "en" as the source and the new code as the target. The languageCode field
     * and Send state are left to languageSelected.
     */
    @Override
    public void setTranslationLanguageCode(String languageCode) {
        TranslatorComposerFragment composerFragment = getComposerFragment();

        if (composerFragment != null) {
            composerFragment.updateLanguage(languageCode);

            if (composerFragment.getEditorText().isEmpty()) {
                TranslatorMessageTranslationFragment messageTranslationFragment = getMessageTranslationFragment();

                if (messageTranslationFragment != null) {
                    messageTranslationFragment.setPlaceholderText();
                }
            }
        }

        Bundle bundle = AnalyticsHelper.createBundleTranslatorLanguageChanged("en", languageCode);

        firebaseAnalyticsLogEvent(TAG, "Translation__Language__Changed", bundle);
    }

    @Override
    public void originalTextChanged() {
        // Reads through the cached field, so the text is refreshed only after
        // updateComposerFragmentReference has run.
        if (composerFragment != null) {
            originalText = composerFragment.getEditorText();
        }

        // Typing disables Send until finishedEditingText clears the flag.
        isTyping = true;
        checkIfSendingIsAllowed();
    }

    @Override
    public void translationRequested() {
        isTranslating = true;
        checkIfSendingIsAllowed();
    }

    @Override
    public void translationReceived() {
        TranslatorMessageTranslationFragment messageTranslationFragment = getMessageTranslationFragment();
        if (messageTranslationFragment != null) {
            // Keeps the previous translation if the fragment is not attached.
            translation = messageTranslationFragment.getTranslation();
        }

        isTranslating = false;
        checkIfSendingIsAllowed();
    }

    @Override
    public void finishedEditingText() {
        isTyping = false;
        checkIfSendingIsAllowed();
    }

    @Override
    public void attachmentsChanged(int numberOfAttachments) {
        // Replaces the count rather than adding to it.
        this.numberOfAttachments = numberOfAttachments;
        checkIfSendingIsAllowed();
    }

    @Override
    public void languageSelected() {
        // Like originalTextChanged, this depends on the cached composer reference having been set.
        if (composerFragment != null) {
            languageCode = composerFragment.getTranslationLanguageCode();
        }
        checkIfSendingIsAllowed();
    }

    @Override
    public void globeWasPressed() {
        closeTranslatorFrom(BackRequestTrigger.GLOBE_ICON);
    }

    /**
     * Example: text "hi" translated as "hola", no errors, language "es", not typing and a contact
     * set enables Send. Empty text with one attachment and the same other conditions also enables
     * it. Any error, a null or empty language code, active typing or a null contact disables it.
     */
    public void checkIfSendingIsAllowed() {
        boolean enableSending =
                (textIsValid() || numberOfAttachments > 0) &&
                        getErrors().isEmpty() &&
                        languageCode != null &&
                        !languageCode.isEmpty() &&
                        !isTyping &&
                        contact != null;

        setSendButtonState(enableSending);
    }

    public void setSendButtonState(boolean enableSending) {
        // Guards calls that arrive before setViewsAndVisibility has found the button.
        if (sendButton != null) {
            sendButton.setEnabled(enableSending);
        }
    }

    /**
     * Valid only when the original text is non-empty, no translation is pending and the last
     * translation is non-empty; for example, "hi" with translation "" is invalid.
     */
    private boolean textIsValid() {
        return originalText != null && !originalText.isEmpty() && !isTranslating && translation != null && !translation.isEmpty();
    }

    /**
     * Returns the live set, so a caller that changes it bypasses the banner and Send refresh.
     */
    public Set<TranslatorViewErrorType> getErrors() {
        return errors;
    }

    /**
     * Joins the messages with newlines and no leading separator; for example, two errors give
     * "A\nB". The local builder shadows the field name, so the set is read through getErrors().
     */
    private String getErrorText() {
        StringBuilder errors = new StringBuilder();

        for (TranslatorViewErrorType error : getErrors()) {
            if (errors.length() > 0) {
                errors.append("\n");
            }

            errors.append(getErrorTextForType(error));
        }

        return errors.toString();
    }

    /**
     * An error type with no case here maps to "", contributing no text.
     */
    private String getErrorTextForType(TranslatorViewErrorType error) {
        String text = "";

        switch (error) {
            case TRANSLATION_FAILED:
                text = getString(R.string.translation_failed_text);
                break;

            case ENGLISH_TEXT_LENGTH_EXCEEDED:
                text = getString(R.string.translator_english_message_length_exceeded_text);
                break;

            case TRANSLATED_TEXT_LENGTH_EXCEEDED:
                text = getString(R.string.translated_message_length_exceeded_text);
                break;

            case MISSING_FIELD_INFORMATION:
                text = getString(R.string.missing_field_information_text);
                break;

            case TRANSLATION_LANGUAGES_UNAVAILABLE:
                text = getString(R.string.translation_languages_are_unavailable);
                break;

            default:
                break;

        }

        return text;
    }

    /**
     * Shows the banner with the joined text when it is non-empty, and hides it with GONE
     * otherwise.
     */
    private void updateTranslationErrorBanner() {
        String errorText = getErrorText();

        if (!errorText.isEmpty()) {
            errorBannerView.setText(errorText);
            errorBannerView.setVisibility(View.VISIBLE);
        } else {
            errorBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * True when the fingerprint is the fallback string set in initData because the intent had no
     * fingerprint.
     */
    private Boolean isNewConversation() {
        return fingerprint.equals(getString(R.string.new_conversation_text));
    }

    /**
     * Returns 0 when the composer is not found.
     */
    private int getComposerTextLength() {
        TranslatorComposerFragment composer = (TranslatorComposerFragment) getSupportFragmentManager()
                .findFragmentByTag(TranslatorComposerFragment.class.getSimpleName());

        return composer != null ? composer.getEditorText().length() : 0;
    }

    /**
     * Reads the toggle directly, so it reflects clicks made after launch.
     */
    public boolean isSignatureButtonChecked() {
        return signatureButton.isChecked();
    }

    public LinearLayout getSignatureWrapper() {
        return signatureWrapper;
    }

    public ToggleButton getSignatureButtonView() {
        return signatureButton;
    }

    /**
     * Fills the cached reference used by originalTextChanged and languageSelected; it only finds
     * the composer once the fragment has been added.
     */
    public void updateComposerFragmentReference() {
        this.composerFragment = (TranslatorComposerFragment) getSupportFragmentManager()
                .findFragmentByTag(TranslatorComposerFragment.class.getSimpleName());
    }

}
