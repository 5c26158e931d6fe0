/*
 * Fragment that runs the message composer. It collects the recipient addresses, edits text with
 * highlighted dynamic fields, keeps a byte counter and an optional signature, attaches compressed
 * images, and sends through MessagesPresenter and published bus events. onCreate fills
 * addressList, fingerprint and the attachment collections from arguments and saved state,
 * onCreateView binds the views, and onActivityCreated loads the contact, subscribes to contact and
 * send events and restores previews. Most changes to text, recipients, signature or attachments
 * lead to updateComposerAppearance, which recomputes highlights, the counter and whether Send is
 * enabled. Translator results come back on the cancel path and are replayed here as one or two
 * sends.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.dialog.DialogFactory;
import com.valdetec.texter.activities.main.v2.ContactDetailsEditActivity;
import com.valdetec.texter.activities.main.v2.GroupDetailsActivity;
import com.valdetec.texter.activities.main.v2.TemplatesActivity;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallback;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallbackHandler;
import com.valdetec.texter.activities.main.v2.controllers.ContactLocalController;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.converter.PixelIndependentConverter;
import com.valdetec.texter.activities.main.v2.fragments.AbstractTexterFragment;
import com.valdetec.texter.activities.main.v2.fragments.dialogs.AttachmentDialog;
import com.valdetec.texter.activities.main.v2.helper.PhoneNumberHelper;
import com.valdetec.texter.activities.main.v2.helper.SplitIOHelper;
import com.valdetec.texter.activities.main.v2.messaging.messageCharsCounter.CharCounterHelper;
import com.valdetec.texter.activities.main.v2.store.CapabilityManager;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.GeneralContact;
import com.valdetec.texter.dto.Message;
import com.valdetec.texter.skin.ItemAttachmentSingle;
import com.valdetec.texter.skin.MaxHeightScrollView;
import com.valdetec.texter.skin.MenuListenerEditText;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.ApiSettingsSaver;
import com.valdetec.texter.util.BitmapCacheHelper;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.ComposerHelper;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.DefaultDelimitedParser;
import com.valdetec.texter.util.DynamicFields;
import com.valdetec.texter.util.ExponentialFunction;
import com.valdetec.texter.util.ImageUtils;
import com.valdetec.texter.util.JPEGFilesHelper;
import com.valdetec.texter.util.MobileSdkHelperKt;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.texter.util.ValdetecTexterUtil;
import com.valdetec.util.StreamUtil;
import com.valdetec.util.StringUtil;
import com.valdetec.util.Toaster;
import com.valdetec.webclient2.ApiSettingsController;
import com.valdetec.webclient2.dto.SearchedGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

import valdetec.mobile.translator.TranslationLanguage;

/**
 * Besides the attachment dialog's URI callback, view clicks and the contact picker callback, the
 * host activity must implement IContactInfoCallback and ITranslatorGlobeButtonListener, because
 * onAttach casts it to both.
 */
public class MessagesComposerFragment extends AbstractTexterFragment implements AttachmentDialog.IOnTempFileSet, View.OnClickListener, IOnContactSelectedListener {

    private static final String TAG = MessagesComposerFragment.class.getSimpleName();
    /**
     * Request codes for startActivityForResult. REQUEST_TEMPLATE results are read in handleSuccess
     * and REQUEST_MESSAGE_TRANSLATION results in handleCancel. REQUEST_CONTACT_EDIT is used by
     * openContactEditActivity but matches no case in either handler, so it reaches the default
     * warning.
     */
    public static final int REQUEST_TEMPLATE = 3871;
    public static final int REQUEST_CONTACT_EDIT = 2342;
    public static final int REQUEST_MESSAGE_TRANSLATION = 2343;

    /**
     * Keys for saved state and arguments. The public ones are also put into the bundle that
     * openMessagesTranslatorActivity sends to the translator screen.
     */
    private static final String EXTRA_MCF_ADDRESS_LIST = "EXTRA_MCF_ADDRESS_LIST";
    private static final String EXTRA_MCF_IMG_URL = "EXTRA_MCF_IMG_URL";
    private static final String EXTRA_MCF_LAST_SIGNAL = "EXTRA_MCF_LAST_SIGNAL";
    public static final String EXTRA_MCF_ATTACHMENTS = "EXTRA_MCF_ATTACHMENTS";
    public static final String EXTRA_MCF_ATTACHMENTS_URIS = "EXTRA_MCF_ATTACHMENTS_URIS";
    public static final String EXTRA_MCF_FINGERPRINT = "EXTRA_MCF_FINGERPRINT";
    private static final String EXTRA_MCF_ID = "EXTRA_MCF_ID";
    private static final String EXTRA_MCF_ADDRESS = "EXTRA_MCF_ADDRESS";
    public static final String EXTRA_MCF_CONTACT = "EXTRA_MCF_CONTACT";
    public static final String EXTRA_MCF_CONVERSATION_DEFAULT_LANGUAGE_CODE = "EXTRA_MCF_CONVERSATION_DEFAULT_LANGUAGE_CODE";

    /**
     * Non-empty placeholder in the group replacement array. In updateComposerAppearance any
     * non-empty replacement marks a field as known (blue), and an empty one marks it unknown
     * (red).
     */
    private static final String FALSE = "false";
    /**
     * In milliseconds. sendIsTypingSignal publishes typing-started at most once per this interval.
     */
    private static final long ONE_MINUTE = 60000;

    /**
     * Kept in a field so that onTextChanged can detach and re-attach this same instance around its
     * update.
     */
    private TextWatcher textWatcher;

    private MenuListenerEditText textEditor;
    private TextView charCounter;
    private Button sendButton;
    private Button translateButton;
    private ImageButton attachButton;
    private ImageButton templatesButton;
    private ToggleButton signatureButton;
    private ToggleButton translatorGlobeButton;
    private LinearLayout signatureWrapper;
    private TextView textSignature;
    private LinearLayout attachmentsList;
    private FrameLayout parentBannerView;
    private FrameLayout blockedView;
    private FrameLayout optedOutView;
    private FrameLayout contactInfoMissingView;
    private TextView contactInfoMissingLabel;
    private LinearLayout dynamicFieldNotValidBanner;
    private LinearLayout agreeAndSendBanner;
    LinearLayout composerView;

    /**
     * Recipient addresses, or null when the arguments held a blank address string. A single entry
     * may be a contact address or an address with a "device" or "group" prefix. Several entries
     * make a multi-recipient send.
     */
    private ArrayList<String> addressList;
    private MessagesPresenter presenter;
    /**
     * True for v1 sessions or when the groups capability is on. It decides whether up to
     * maxGroupSize recipients, or only one, can enable Send.
     */
    private boolean groupEnabled;
    private boolean isV1;
    private boolean isOpted;
    public ITranslatorGlobeButtonListener translatorGlobeButtonListener;
    /**
     * The injected local stores are used to look up contacts by address or id and conversations by
     * fingerprint.
     */
    @Inject
    @Named("contactLocalController")
    @Singleton
    private ContactLocalController contactLocalController;
    @Inject
    @Named("conversationLocalController")
    @Singleton
    private ConversationLocalController conversationLocalController;
    @Inject
    @Named("apiSettingsController")
    @Singleton
    private ApiSettingsController apiSettingsController;
    /**
     * Group members resolved by updateGroupBanners. The missing-info link passes them to the group
     * details screen.
     */
    private List<Contact> contactList;
    private IContactInfoCallback contactInfoCallback;
    private TextView complianceAgreementLink;
    private boolean isFarmers;
    /**
     * The single recipient's contact. getDynamicReplacements and getLengthModifiers put an empty
     * filled Contact here if they run before a contact is loaded.
     */
    private Contact contact;
    /**
     * Conversation key. Null or empty means a new conversation (see isNewConversation). It is set
     * from arguments, saved state, the contact picker, or the send-completion events.
     */
    private String fingerprint;
    /**
     * Time of the last typing-started signal in milliseconds, or -1 when there is none. It is
     * saved across recreation.
     */
    private long lastSignal = -1;
    private long conversationId;
    private int maxGroupSize;
    /**
     * Number of templates inserted since the last Send tap. It is reported with the send analytics
     * event and reset there.
     */
    private int appliedTemplatesCount = 0;

    /**
     * Makes the over-limit analytics event fire once each time the count crosses maxChar. It is
     * cleared whenever the count drops back to the limit or below.
     */
    private boolean isEventMore600CharsSent = false;
    /**
     * Byte limit, read from the character_limit integer resource in onCreateView.
     */
    private int maxChar;
    /**
     * Lazily built by updateComposerAppearance. The three arrays share one index per field: names
     * from DynamicFields, replacement values, and the byte-length change each replacement causes.
     * Setting the last two to null makes the next appearance update rebuild them.
     */
    private String[] dynamicFields = null;
    private String[] dynamicReplacements = null;
    private int[] dynamicFieldsLengthModifiers = null;
    private Uri imageUri;
    private Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Snapshot of the selected group's contacts, taken in onContactSelected. When it is absent,
     * group replacements and length modifiers are read from the conversation stored under
     * fingerprint instead.
     */
    private Contact[] unmutableContacts = null;
    private MaxHeightScrollView editContainer;
    /**
     * Member ids of selected saved groups. setGeneralGroupContacts collects them and
     * addToContactListById reads them.
     */
    private List<String> generalGroupContactIds;
    // Last shared image URI, so the same shared image is not processed twice.
    private static Uri lastIncomeImageUri;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private PhoneNumberHelper phoneNumberHelper = new PhoneNumberHelper("US");

    private boolean isTranslateCapabilityEnabled;
    private ArrayList<TranslationLanguage> translationLanguages;

    /**
     * Attached images keyed by the attach timestamp in milliseconds. The same keys are used in
     * BitmapCacheHelper and JPEGFilesHelper.
     */
    private Map<Long, Bitmap> attachmentsBitmaps = new HashMap<>();
    /**
     * Local file paths of the attached images. The send helpers take them from the front of the
     * list, one per attachment key.
     */
    private List<String> attachmentsUris = new ArrayList<>();


    public MessagesComposerFragment() {
    }

    /**
     * Builds the fragment for an image shared into the app, with optional prefilled text. No
     * address is set, so addressList stays null until onContactSelected supplies recipients.
     */
    public static MessagesComposerFragment newInstance(Uri imageUri, String message) {
        MessagesComposerFragment messagesComposerFragment = new MessagesComposerFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_MCF_IMG_URL, imageUri);
        if (StringUtils.isNotBlank(message)) {
            args.putString("MESSAGE_TEXT", message);
        }
        messagesComposerFragment.setArguments(args);

        return messagesComposerFragment;
    }

    /**
     * Builds the fragment for an address string; several recipients are comma-separated and parsed
     * in onCreate. A blank fingerprint or message and a negative conversationId are left out, so
     * onCreate reads conversationId as 0 when it was not given.
     */
    public static MessagesComposerFragment newInstance(String address, String fingerprint, long conversationId, String message) {
        MessagesComposerFragment messagesComposerFragment = new MessagesComposerFragment();

        Bundle args = new Bundle(3);
        args.putString(EXTRA_MCF_ADDRESS, address);
        if (StringUtils.isNotBlank(fingerprint)) {
            args.putString(EXTRA_MCF_FINGERPRINT, fingerprint);
        }
        if (StringUtils.isNotBlank(message)) {
            args.putString("MESSAGE_TEXT", message);
        }
        if (conversationId > -1) {
            args.putLong(EXTRA_MCF_ID, conversationId);
        }
        messagesComposerFragment.setArguments(args);

        return messagesComposerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The send helpers treat a non-null Message returned by this presenter as stored locally,
        // and only then notify the activity and publish it.
        presenter = new MessagesPresenter(getContext(), getActivityHelper().getContactNameConverter());

        // getArguments() is used without a null check; both newInstance factories always set
        // arguments.
        String addressListString = getArguments().getString(EXTRA_MCF_ADDRESS);

        addressList = getParsedAddressList(addressListString);
        fingerprint = getArguments().getString(EXTRA_MCF_FINGERPRINT);
        conversationId = getArguments().getLong(EXTRA_MCF_ID);

        // Compliance mode shows the agreement banner and gives Send an alternate background.
        isFarmers = CapabilityManager.complianceEnabled(getContext());

        maxGroupSize = CapabilityManager.getMaxGroupSize(getContext());
        isV1 = SessionSaver.getInstance(getContext()).isV1();
        groupEnabled = isV1 || CapabilityManager.groupsEnabled(getContext());

        // The field initializers already create these collections. The checks keep them non-null
        // for the restore code below.
        if (attachmentsBitmaps == null) {
            attachmentsBitmaps = new HashMap<>();
        }
        if (attachmentsUris == null) {
            attachmentsUris = new ArrayList<>();
        }

        // On recreation, saved state overrides the arguments. Attachment bitmaps are fetched back
        // from BitmapCacheHelper by the keys that onSaveInstanceState put there. The address list
        // becomes the saved one, or an empty list if none was saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_MCF_LAST_SIGNAL)) {
                lastSignal = savedInstanceState.getLong(EXTRA_MCF_LAST_SIGNAL);
            } else {
                lastSignal = -1;
            }

            long[] attachments = savedInstanceState.getLongArray(EXTRA_MCF_ATTACHMENTS);
            if(attachments != null) {
                attachmentsBitmaps.clear();
                for (long id : attachments) {
                    attachmentsBitmaps.put(id, BitmapCacheHelper.getInstance().getBitmapFromMemCache(id));
                }
            }

            addressList = savedInstanceState.containsKey(EXTRA_MCF_ADDRESS_LIST) ?
                    savedInstanceState.getStringArrayList(EXTRA_MCF_ADDRESS_LIST) : new ArrayList<String>();

            String[] uris = savedInstanceState.getStringArray(EXTRA_MCF_ATTACHMENTS_URIS);
            if(uris != null) {
                attachmentsUris.clear();
                attachmentsUris.addAll(Arrays.asList(uris));
            }

            // The argument fingerprint takes priority. The saved one is only used when the
            // arguments had none, for example when a conversation got its fingerprint from a send
            // event on this screen.
            if(fingerprint == null && savedInstanceState.containsKey(EXTRA_MCF_FINGERPRINT)) {
                fingerprint = savedInstanceState.getString(EXTRA_MCF_FINGERPRINT);
            }
        }

        // Clear cache if no attachments
        if (attachmentsBitmaps.size() == 0) {
            // When no attachment was restored, nothing here needs the cached bitmaps, so the whole
            // cache is cleared.
            BitmapCacheHelper.getInstance().clearCache();
        }

        // Initial translator capability. If the callback below later reports the flag as enabled
        // while a context exists, it shows and enables the globe button.
        isTranslateCapabilityEnabled = SplitIOHelper.getInstance(getContext()).shouldEnableTranslator();
        SplitIOHelper.getInstance(getContext()).setSDKCallbackListener(enabled -> {
            if (enabled && getContext() != null) {
                translatorGlobeButton.setVisibility(View.VISIBLE);
                toggleTranslatorState(enabled);
            }
        });

        // A shared image is copied into a temp JPEG only once. The static lastIncomeImageUri makes
        // a recreated fragment with the same argument skip the copy, and its attachment then comes
        // from saved state. If the copy fails, a toast is shown and the host activity is finished.
        Uri imgUri = (Uri) getArguments().getParcelable(EXTRA_MCF_IMG_URL);
        if (null != imgUri) {
            if (imgUri.equals(lastIncomeImageUri)) {
                // Data already processed.
                return;
            }
            if (!initLocalImageUri(imgUri)) {
                Activity activity = getLifecycleActivity();
                if(activity == null) return;

                Toast.makeText(activity, R.string.cant_load_shared_image, Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }
            lastIncomeImageUri = imgUri;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.new_item_composer, container, false);
        // The editor's click handler and focus handler both open the translator when the globe
        // toggle is on, so typing in this state goes through the translator screen.
        textEditor = (MenuListenerEditText) view.findViewById(R.id.item_composer_editor);
        textEditor.setOnClickListener(this);
        textEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    firebaseAnalyticsLogEvent(TAG, isNewConversation() ?
                            "NewMessage__TextView_StartTyping" :
                            "Conversation__TextView_StartTyping");

                    if (translatorGlobeButton.isChecked()) {
                        openMessagesTranslatorActivity();
                        logAnalyticsEventOpenTranslatorFromComposeBox();
                    }
                }
            }
        });

        // Context-menu actions on the editor are only reported to analytics; the text operations
        // themselves are left to the view.
        textEditor.setOnTextMenuListener(new MenuListenerEditText.OnTextMenuListener() {
            @Override
            public void onSelectAll() {
                firebaseAnalyticsLogEvent(TAG, "NewMessage__TextMenu_SelectAll");
            }

            @Override
            public void onCut() {
                firebaseAnalyticsLogEvent(TAG, "NewMessage__TextMenu_Cut");
            }

            @Override
            public void onCopy() {
                firebaseAnalyticsLogEvent(TAG, "NewMessage__TextMenu_Copy");
            }

            @Override
            public void onPaste() {
                firebaseAnalyticsLogEvent(TAG, "NewMessage__TextMenu_Paste");
            }

            @Override
            public void onShareText() {
                firebaseAnalyticsLogEvent(TAG, "NewMessage__TextMenu_Share");
            }

            @Override
            public void onCustomItem() {
                firebaseAnalyticsLogEvent(TAG, "NewMessage__TextMenu_CustomItem");
            }
        });
        charCounter = (TextView) view.findViewById(R.id.item_composer_counter);
        sendButton = (Button) view.findViewById(R.id.item_composer_send);
        translateButton = (Button) view.findViewById(R.id.item_composer_translate_button);
        attachButton = (ImageButton) view.findViewById(R.id.item_composer_attach);
        templatesButton = (ImageButton) view.findViewById(R.id.item_composer_templates);
        signatureButton = (ToggleButton) view.findViewById(R.id.item_composer_signature);
        signatureWrapper = (LinearLayout) view.findViewById(R.id.item_composer_signature_wrapper);
        translatorGlobeButton = (ToggleButton) view.findViewById(R.id.item_composer_translate);
        textSignature = (TextView) view.findViewById(R.id.textview_signature);
        attachmentsList = (LinearLayout) view.findViewById(R.id.attachments_list);
        composerView = (LinearLayout) view.findViewById(R.id.composer_view);
        parentBannerView = (FrameLayout) view.findViewById(R.id.parent_banner_view);
        blockedView = (FrameLayout) view.findViewById(R.id.blocked_view);
        optedOutView = (FrameLayout) view.findViewById(R.id.opted_out_view);
        TextView unblockView = (TextView) view.findViewById(R.id.unblock_view);
        editContainer = (MaxHeightScrollView) view.findViewById(R.id.item_composer_editor_container);
        contactInfoMissingView = (FrameLayout) view.findViewById(R.id.contact_info_missing_view);
        contactInfoMissingLabel = (TextView) view.findViewById(R.id.contact_info_missing_textview);

        // Prefilled text is set before the TextWatcher is attached, so it does not reach
        // updateComposerAppearance here. onActivityCreated sets the counter from it instead.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String messageText = bundle.getString("MESSAGE_TEXT");
            if(messageText != null) {
                textEditor.setText(messageText);
            }
        }

        agreeAndSendBanner = (LinearLayout) view.findViewById(R.id.agree_and_send_banner);
        dynamicFieldNotValidBanner = (LinearLayout) view.findViewById(R.id.dynamic_field_isnt_valid);

        complianceAgreementLink = (TextView) view.findViewById(R.id.compliance_agreement_link);
        // In compliance mode the agreement text is set up by ComposerHelper. Whether the banner is
        // visible is decided later, in onActivityCreated or setBannerViews.
        if (isFarmers) {
            ComposerHelper.setupComplianceAgreementBanner(getContext(), complianceAgreementLink);
        }

        maxChar = getLifecycleActivity().getResources().getInteger(R.integer.character_limit);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The watcher is detached while updateComposerAppearance runs and re-attached
                // afterwards, so any change that method makes to the same Editable is not reported
                // back here.
                textEditor.removeTextChangedListener(textWatcher);

                updateComposerAppearance(charSequence.toString());

                textEditor.addTextChangedListener(textWatcher);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        textEditor.addTextChangedListener(textWatcher);

        translateButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
        templatesButton.setOnClickListener(this);

        unblockView.setOnClickListener(this);
        textSignature.setOnClickListener(this);

        // Toggling the signature shows or hides its preview and stores the choice on an existing
        // conversation. It then re-runs the appearance update, because signature bytes count
        // toward the limit.
        signatureButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                firebaseAnalyticsLogEvent(TAG, isNewConversation() ?
                        "NewMessage__Signature_Tap" :
                        "Conversation__Signature_Tap");

                textSignature.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                if (fingerprint != null) {
                    conversationLocalController.updateConversationSignatureStatus(fingerprint, isChecked);
                }

                if (textEditor.getText() != null) {
                    updateComposerAppearance(textEditor.getText().toString());
                }
            }
        });

        // The host activity translates the conversation or restores the original messages. While
        // the globe is on, Send is swapped for the Translate button, so a message can only be sent
        // through the translator screen.
        translatorGlobeButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            translatorGlobeButtonListener.setTranslatorState(isChecked);

            if (isChecked) {
                translatorGlobeButtonListener.translateMessages();
                toggleTranslateButtonVisibility(true);
                firebaseAnalyticsLogEvent(TAG, "Conversation__Translation_Turned_On");
            } else {
                translatorGlobeButtonListener.reloadOriginalMessages();
                toggleTranslateButtonVisibility(false);
                firebaseAnalyticsLogEvent(TAG, "Conversation__Translation_Turned_Off");
            }
        });

        // imageUri is set here only when onCreate copied a shared image. Processing it needs the
        // views bound above.
        if (null != imageUri) {
            processImageByUri(new Timestamp(System.currentTimeMillis()));
        }

        setFarmersSendButton();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        SignatureHelper.setupSignature(getContext(), signatureWrapper, signatureButton, textSignature, textEditor, fingerprint, TAG, conversationLocalController, new SignatureHelper.ComposerAppearanceCommand() {
            @Override
            public void update(String text) {
                updateComposerAppearance(text);
            }
        });
    }

    /**
     * Bitmaps are not written to the Bundle. Only their keys are stored, and each bitmap is put
     * into BitmapCacheHelper under its key so that onCreate can read it back. Paths, addresses and
     * fingerprint are stored directly, and lastSignal is always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save lastSignal
        outState.putLong(EXTRA_MCF_LAST_SIGNAL, lastSignal);

        // Save attachments
        if (attachmentsBitmaps.size() > 0) {
            long[] attachments = new long[attachmentsBitmaps.keySet().size()];
            ArrayList<Long> keys = new ArrayList(attachmentsBitmaps.keySet());
            for (int i=0; i<keys.size(); i++) {
                attachments[i] = keys.get(i);
            }
            outState.putLongArray(EXTRA_MCF_ATTACHMENTS, attachments);
            for (Map.Entry<Long, Bitmap> entry : attachmentsBitmaps.entrySet()) {
                BitmapCacheHelper.getInstance().addBitmapToMemoryCache(entry.getKey(), entry.getValue());
            }

        }

        // Save attachments uris
        if(attachmentsUris.size() > 0) {
            outState.putStringArray(EXTRA_MCF_ATTACHMENTS_URIS, attachmentsUris.toArray(new String[0]));
        }

        // Save address list of current conversation
        if(addressList != null) {
            outState.putStringArrayList(EXTRA_MCF_ADDRESS_LIST, addressList);
        }

        if(fingerprint != null) {
            outState.putString(EXTRA_MCF_FINGERPRINT, fingerprint);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The translator stays hidden when the capability flag was off at creation.
        if (!isTranslateCapabilityEnabled) {
            translatorGlobeButton.setVisibility(View.GONE);
        }

        // With a single contact address, the stored contact is loaded and drives the banners.
        // Otherwise the compliance banner follows isFarmers, the globe is disabled for
        // multi-recipient sends, and group banners are checked when custom field customizations
        // exist.
        if (isSingleContactAddress()) {
            updateContact();
        } else {
            if (isFarmers) {
                agreeAndSendBanner.setVisibility(View.VISIBLE);
            } else {
                agreeAndSendBanner.setVisibility(View.GONE);
            }

            if (isTranslateCapabilityEnabled && addressList != null) {
                toggleTranslatorState(false);
            }

            if (addressList != null && MobileSdkHelperKt.customFieldCustomizationsExist()) {
                updateGroupBanners();
            }
        }
        templatesButton.setVisibility(CapabilityManager.templatesEnabled(getContext()) ? View.VISIBLE : View.GONE);

        // Previews restored from saved state are rebuilt now that the views exist. The counter is
        // then set from the current text.
        restoreAttachmentPreview();

        updateAttachmentButtonVisibility();
        updateCharCounter(textEditor.getText().toString());

        // Shared handler for contact-received and contact-saved events. With one address, it
        // adopts the event's first contact when its address matches phoneNumberHelper.getAddress
        // of that address, or it rebuilds replacements when that address is a multi-recipient one.
        // With several addresses it rebuilds the group state. In the one-address case the event
        // must carry at least one contact.
        AbstractCallbackHandler updateMessagesActivityUI = new AbstractCallbackHandler(getActivityHelper().getActivity()) {
            @Override
            @SuppressWarnings("all")
            protected void runOnUiThread(final EventData eventData) {

                if (addressList != null && addressList.size() == 1) {

                    List<Contact> contacts = EventDataUtil.getList(Contact.class, eventData, 0);
                    Contact contact = contacts.get(0);

                    String address = contact.address;

                    if (isSingleContactAddress()
                            && address.equals(phoneNumberHelper.getAddress(addressList.get(0)))) { // just received current contact

                        MessagesComposerFragment.this.contact = contact;

                        dynamicReplacements = getDynamicReplacements();
                        updateComposerAppearance(textEditor.getText().toString());
                        setBannerViews(contact);
                    } else if (TexterStringUtil.isMultipleRecipientAddress(addressList.get(0))) { //reload group appearance
                        dynamicReplacements = getDynamicReplacements();
                        updateComposerAppearance(textEditor.getText().toString());
                        if (MobileSdkHelperKt.customFieldCustomizationsExist()) {
                            updateGroupBanners();
                        }
                    }
                } else if (addressList != null && addressList.size() > 1) {
                    dynamicReplacements = getDynamicReplacements();
                    updateComposerAppearance(textEditor.getText().toString());
                    if (MobileSdkHelperKt.customFieldCustomizationsExist()) {
                        updateGroupBanners();
                    }
                }
            }
        };

        subscribe("/signal/contact/receive", updateMessagesActivityUI);
        subscribe("/done/contact/save", updateMessagesActivityUI);

        // After a send, the conversation fingerprint comes from the event. A new conversation then
        // counts as an existing one for the next send and for the analytics event names.
        subscribe("/done/account/messaging/send", new AbstractCallback() {
            @Override
            protected void runWithoutUiThread(EventData eventData) {
                // Get fingerprint of the conversation the message was sent to
                fingerprint = EventDataUtil.getString(eventData, 0);
            }
        });

        // In v1 sessions, the fingerprint is taken from the Message on both the done and fail
        // events of the multi-recipient send. A null message leaves the fingerprint unchanged.
        if(SessionSaver.getInstance(getContext()).isV1()) {
            AbstractCallback updateUIHandler = new AbstractCallback() {
                @Override
                protected void runWithoutUiThread(EventData eventData) {
                    Message message = EventDataUtil.getExtra(Message.class, eventData, 0);
                    if(message == null) {
                        Log.d(TAG, "MessagesComposerFragment: message is null");
                        return;
                    }

                    // Get fingerprint for v1
                    fingerprint = message.fingerprint;
                }
            };

            subscribe("/done/account/message/send", updateUIHandler);
            subscribe("/fail/account/message/send", updateUIHandler);
        }
    }

    /**
     * Looks up the single recipient locally by the raw first address. When a contact is found, it
     * becomes the field contact and sets the banners. Errors are only logged and leave contact
     * unchanged.
     */
    private void updateContact() {
        try {
            Contact contact = contactLocalController.getContactByAddress(addressList.get(0));

            if (contact != null) {
                MessagesComposerFragment.this.contact = contact;
                setBannerViews(contact);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    /**
     * Refresh run for text, signature, attachment and recipient changes. It clears the old
     * highlights and marks dynamic fields. The total is UTF-8 text bytes plus signature bytes plus
     * the length change of known fields. It then updates the counter and Send, and when over the
     * limit highlights the overflowing tail. It returns early when the fragment is detached, the
     * text is null, or there is no context.
     */
    private void updateComposerAppearance(String totalText) {
        if(!isAdded()) {
            return;
        }

        if (totalText == null) {
            return;
        }

        Context context = getContext();
        if(context == null) {
            return;
        }

        boolean hasUnknownDynamicField = false;
        int dynamicFieldsLengthModifier = 0;

        // Every background span is removed first, including those from earlier runs, and the
        // highlights below are rebuilt for the current text.
        BackgroundColorSpan[] spans = textEditor.getEditableText().getSpans(0,
                textEditor.getEditableText().length(),
                BackgroundColorSpan.class);

        if (spans != null && spans.length > 0) {
            for (BackgroundColorSpan span : spans) {
                textEditor.getEditableText().removeSpan(span);
            }
        }

        // Dynamic fields apply only to non-v1 sessions with templates enabled. Otherwise no field
        // is highlighted, the length change stays 0, and the invalid-field banner keeps its last
        // visibility.
        if (!isV1 && CapabilityManager.templatesEnabled(context)) {

            Matcher matcher = DynamicFields.getDynamicFieldsMatcher(totalText);

            // The arrays are built on the first pass and reused until something sets them back to
            // null.
            if (dynamicFields == null) {
                dynamicFields = DynamicFields.getDynamicFieldNames();
            }

            if (dynamicReplacements == null) {
                dynamicReplacements = getDynamicReplacements();
            }

            if (dynamicFieldsLengthModifiers == null) {
                dynamicFieldsLengthModifiers = getLengthModifiers();
            }

            // Dynamic fields with a known replacement are highlighted blue and their length change is counted;
            // fields without a replacement are highlighted red.
            while (matcher.find()) {
                // Each match is compared with every field name. A token that equals none of them
                // gets no highlight and no length change. A null or empty replacement marks the
                // field unknown, which later keeps Send disabled.
                for (int index = 0; index < dynamicFields.length; index++) {
                    if (dynamicFields[index].equals(matcher.group(0))) {
                        if (dynamicReplacements[index] == null || dynamicReplacements[index].isEmpty()) {
                            hasUnknownDynamicField = true;
                            textEditor.getEditableText().setSpan(
                                    new BackgroundColorSpan(getResources().getColor(R.color.dynamic_field_red)),
                                    matcher.start(),
                                    matcher.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            // Modifiers add up per occurrence. For example, the same field used
                            // twice with modifier 3 adds 6 to the total.
                            dynamicFieldsLengthModifier += dynamicFieldsLengthModifiers[index];

                            textEditor.getEditableText().setSpan(new BackgroundColorSpan(getResources().getColor(R.color.dynamic_field_blue)),
                                    matcher.start(),
                                    matcher.end(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    }
                }
            }
            dynamicFieldNotValidBanner.setVisibility(hasUnknownDynamicField ? View.VISIBLE : View.GONE);
        }


        // Counting is in UTF-8 bytes, not characters: "é" counts 2, and a character outside the
        // Basic Multilingual Plane counts 4.
        int textBytesCount = totalText.getBytes(UTF8_CHARSET).length;
        int totalSignatureLength = getTotalSignatureLength();
        // Example: 50 text bytes, a signature of stored length 20 (counted as 22), and one
        // first-name field with modifier -8 give 50 + 22 - 8 = 64.
        int bytesCount = textBytesCount + totalSignatureLength + dynamicFieldsLengthModifier;
        boolean moreThanCharLimit = bytesCount > maxChar;

        charCounter.setText(bytesCount + "/" + maxChar);
        charCounter.setTextColor(moreThanCharLimit ?
                getResources().getColor(R.color.char_counter_exceded) :
                getResources().getColor(R.color.char_counter_normal));


        // Send needs all of these: no unknown field, a total within maxChar, text bytes or an
        // attachment, and no more recipients than allowed. The allowed count is maxGroupSize when
        // groups are enabled, otherwise 1. The signature alone does not count as text. Example:
        // with groups off, two addresses keep Send disabled.
        if (addressList != null && addressList.size() > 0) {
            boolean enableSendButton = addressList.size() <= (groupEnabled ? maxGroupSize : 1);

            sendButton.setEnabled(
                    !hasUnknownDynamicField &&
                            (bytesCount <= maxChar &&
                                    (textBytesCount > 0 || attachmentsBitmaps.size() > 0)) && enableSendButton);

            Log.d(TAG, "Address list not empty, checking chars=" + (textBytesCount <= maxChar &&
                    (textBytesCount > 0 || attachmentsBitmaps.size() > 0)));
        } else {
            Log.d(TAG, "Address list empty, disabling send");
            sendButton.setEnabled(false);
        }

        // Back within the limit, the analytics event is re-armed and the overflow highlight is
        // skipped.
        if (!moreThanCharLimit) {
            isEventMore600CharsSent = false;
            return;
        }

        if (!isEventMore600CharsSent) {

            firebaseAnalyticsLogEvent(TAG, isNewConversation() ?
                    "NewMessage__Over_600_Chars" :
                    "Conversation__Over_600_Chars");
            isEventMore600CharsSent = true;
        }

        // The walk starts from the signature and field bytes, since they count before any text. It
        // adds each code point's UTF-8 size and stops at the first one that goes past maxChar.
        // Example with maxChar 10 and no signature: for 12 ASCII characters the total reaches 11
        // at index 10, so characters 10 to 12 are highlighted.
        int overLimitBytes = totalSignatureLength + dynamicFieldsLengthModifier;
        final int totalLength = totalText.length();

        int i;
        int c;
        // Stepping by Character.charCount keeps surrogate pairs together, so the highlight never
        // starts inside one.
        for (i = 0; i < totalLength; i += Character.charCount(c)) {
            c = totalText.codePointAt(i);

            overLimitBytes += byteCount(c);
            if(overLimitBytes > maxChar) {
                break;
            }
        }

        Log.d(TAG, "Offset = " + i + ", Length=" + totalLength);

        BackgroundColorSpan bcs = new BackgroundColorSpan(getResources().getColor(R.color.char_exceeded_highlight));
        textEditor.getEditableText().setSpan(bcs, i, totalLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Over the limit, Send is disabled regardless of the check above.
        sendButton.setEnabled(false);
    }

    /**
     * UTF-8 size of one code point: 1 for ASCII, 2 for "é", 3 for "€", and 4 above U+FFFF.
     */
    private int byteCount(int codePoint) {
        // Convert the code point to UTF-8 and count its bytes
        String s = new String(new int[] {codePoint}, 0, 1);
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * In v1 sessions, attachments are disabled unless there is exactly one plain contact address.
     * Every other case enables the button.
     */
    private void updateAttachmentButtonVisibility() {
        if (!isSingleContactAddress() && SessionSaver.getInstance(getContext()).isV1()) {
            attachButton.setEnabled(false);
        } else {
            attachButton.setEnabled(true);
        }
    }

    /**
     * True for exactly one address without a "device" or "group" prefix. False when addressList is
     * null.
     */
    private boolean isSingleContactAddress() {
        return addressList != null && addressList.size() == 1
                && !addressList.get(0).startsWith("device") && !addressList.get(0).startsWith("group");
    }

    /**
     * True only for a single address with the "group" prefix. sendMessage parses the conversation
     * id from it.
     */
    private boolean isSingleGroupAddress() {
        return addressList != null && addressList.size() == 1
                && addressList.get(0).startsWith("group");
    }

    /**
     * Rebuilds the preview strip from attachmentsBitmaps, newest first, because the keys are
     * attach timestamps. The editor shrinks while any preview shows. With no attachments, the
     * strip is hidden and the editor gets its full height.
     */
    private void restoreAttachmentPreview() {
        if (attachmentsBitmaps.size() > 0) {
            displayUrlPreviewAttachment();
            attachmentsList.removeAllViews();

            List<Map.Entry<Long, Bitmap>> entries = new ArrayList<>(attachmentsBitmaps.entrySet());

            // Descending key order. For example, keys 2000 and 1000 are listed as 2000, then 1000.
            Collections.sort(entries, new Comparator<Map.Entry<Long, Bitmap>>() {
                public int compare(Map.Entry<Long, Bitmap> a, Map.Entry<Long, Bitmap> b) {
                    final Long aKey = a.getKey();
                    final Long bKey = b.getKey();

                    if (aKey.longValue() > bKey.longValue()) {
                        return -1;
                    } else if (aKey.equals(bKey)) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            for (final Map.Entry<Long, Bitmap> entry : entries) {
                final ItemAttachmentSingle ias = new ItemAttachmentSingle(getLifecycleActivity());
                ias.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                ias.setOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing a preview drops the bitmap and its path, releases its cache
                        // entry and re-evaluates Send.
                        attachmentsBitmaps.remove(ias.getKey());
                        attachmentsUris.remove(JPEGFilesHelper.getInstance().getPath(ias.getKey()));
                        BitmapCacheHelper.getInstance().releaseBitmap(ias.getKey());
                        attachmentsList.removeView(ias);
                        if (attachmentsBitmaps.size() == 0) {
                            attachmentsList.setVisibility(View.GONE);
                            maximizeEditArea();
                        }
                        updateComposerAppearance(textEditor.getText().toString());
                    }
                });
                ias.setImage(entry.getKey(), entry.getValue());
                attachmentsList.addView(ias);
                minimizeEditArea();
            }
        } else {
            attachmentsList.setVisibility(View.GONE);
            maximizeEditArea();
        }
    }

    /**
     * Maximum editor heights in dp: 44 while previews are shown, 124 without them.
     */
    private void minimizeEditArea() {
        Log.d(TAG, "minimize edit area");
        changeEditorContainerMaxHeight(44);
    }

    private void maximizeEditArea() {
        Log.d(TAG, "maximize edit area");
        changeEditorContainerMaxHeight(124);
    }

    /**
     * Converts dp to pixels through PixelIndependentConverter; negative input gives 0.
     * requestLayout makes the new limit apply on the next layout pass.
     */
    private void changeEditorContainerMaxHeight(int heightDp) {
        int height;
        if (heightDp < 0) {
            height = 0;
        } else {
            height = PixelIndependentConverter.getInstance(getContext()).convert(heightDp).intValue();
        }
        editContainer.setMaxHeight(height);
        editContainer.requestLayout();
    }

    /**
     * Publishes typing-started for conversationId at most once per minute while the editor has
     * text. Empty text resets lastSignal to -1 and publishes typing-stopped on each call. Example:
     * calls at 0 s and 30 s send one start, and a call at 61 s sends another.
     */
    private void sendIsTypingSignal() {
        if (textEditor.getText().length() > 0) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastSignal > ONE_MINUTE) {
                lastSignal = currentTime;
                publish("/account/operator/typing/started", conversationId);
            }
        } else {
            lastSignal = -1;
            publish("/account/operator/typing/stopped", conversationId);
        }
    }

    /**
     * Updates only the counter: text bytes plus signature bytes, without dynamic field modifiers.
     * It leaves Send and the highlights unchanged.
     */
    private void updateCharCounter(String text) {
        int totalLength = text.getBytes(UTF8_CHARSET).length + getTotalSignatureLength();
        charCounter.setText(totalLength + "/" + maxChar);
        charCounter.setTextColor((totalLength > maxChar) ? getResources().getColor(R.color.char_counter_exceded) : getResources().getColor(R.color.char_counter_normal));
    }

    private void handleAttachButtonClicked() {
        AttachmentDialog photoAttachmentDialog = AttachmentDialog.newInstance();
        photoAttachmentDialog.show(getChildFragmentManager(), "attachmentDialog");
    }

    /**
     * Templates open for a result. The chosen text comes back as an encrypted "template" extra,
     * handled in handleSuccess.
     */
    private void handleTemplatesButtonClicked() {
        Intent templateIntent = new Intent(getContext(), TemplatesActivity.class);
        templateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(templateIntent, REQUEST_TEMPLATE);
    }

    /**
     * With no recipients, a toast is shown at the editor's top edge. With blank text and no
     * attachments, an error is set on the editor. Only when both checks pass does it return true.
     */
    private boolean validateMessageSend(String totalText) {
        boolean valid = false;

        if (CollectionUtils.isEmpty(addressList)) {
            Toaster.forceShowLong(getLifecycleActivity(), getLifecycleActivity().getString(R.string.error_message_send_no_contacts), Gravity.TOP, getToastPosition());
        } else if (StringUtils.isBlank(totalText) && attachmentsBitmaps.size() == 0) {
            textEditor.setError(getLifecycleActivity().getString(R.string.toast_enter_message_contents));
        } else
            valid = true;

        return valid;
    }

    /**
     * Signature bytes counted toward the limit. The result is zero unless the custom signature
     * setting and the toggle are both on and the stored length is positive. The added 2 covers the
     * blank line that appendSignatureIfNeeded puts before the signature, so a 20-byte signature
     * counts as 22.
     */
    private int getTotalSignatureLength() {
        int signatureLength = 0;

        ApiSettingsSaver settingsSaver = ApiSettingsSaver.getInstance(getContext());
        boolean customSignatureEnabled = settingsSaver.isCustomSignatureEnabled();

        if (customSignatureEnabled) {
            customSignatureEnabled = settingsSaver.isCustomSignatureEnabled()
                    && signatureButton.isChecked();
        }

        if (customSignatureEnabled) {
            int customSignatureLength = settingsSaver.getCustomSignatureLength();

            if (customSignatureLength > 0) {
                signatureLength = customSignatureLength + 2;
            }
        }

        return signatureLength;
    }

    /**
     * The toast's y-offset is the editor's top edge on screen.
     */
    private Point getToastPosition() {
        Rect gvr = new Rect();
        textEditor.getGlobalVisibleRect(gvr);

        return new Point(0, gvr.top);
    }

    /**
     * Blank input gives null rather than an empty list, so callers check addressList for null.
     */
    private ArrayList<String> getParsedAddressList(String list) {
        if (StringUtils.isBlank(list))
            return null;
        else
            return new DefaultDelimitedParser(",").parse(list);
    }

    /**
     * Only OK and CANCELED results are handled; other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            handleSuccess(requestCode, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            handleCancel(requestCode, data);
        }
    }

    private void handleCancel(int requestCode, Intent data) {
        switch (requestCode) {
            // attachment dialog results
            case AttachmentDialog.REQUEST_IMAGE_CAPTURE:
            case AttachmentDialog.ACTIVITY_SELECT_IMAGE:
                // A cancelled pick keeps earlier attachments: the pending imageUri is dropped and
                // the previews are rebuilt from attachmentsBitmaps.
                Log.w(TAG, "reset Attachment Views And Data");
                resetAttachmentViewsAndData();
                // attachments added before the cancelled pick stay and are shown again
                restoreAttachmentPreview();
                break;
            // The translator screen returns its outcome on the cancel path, and the order here
            // matters. The signature toggle and the attachments are restored before sending,
            // because appendSignatureIfNeeded reads the toggle and the send helpers use the
            // attachments and then clear them. So the original text goes out with the signature
            // and attachments, and the translated text, sent second, gets no signature.
            case REQUEST_MESSAGE_TRANSLATION:
                if (data != null) {
                    setTextEditor(data);
                    setSignatureState(data);
                    setAttachmentsBitmaps(data);
                    setAttachmentsUris(data);
                    sendOriginalMessage(data);
                    sendTranslatedMessage(data);
                    setDefaultLanguageCode(data);
                    setGlobeIconState(data);
                }
                break;
            case REQUEST_TEMPLATE:
                break;
            default:
                Log.w(TAG, "Unknown request code!");
                break;
        }
    }

    /**
     * Replaces the attachments with bitmaps read from BitmapCacheHelper under the keys the
     * translator returns, then rebuilds the previews. A missing extra or a null array leaves the
     * attachments as they are.
     */
    private void setAttachmentsBitmaps(Intent data) {
        if (data.hasExtra("TRANSLATOR_KEYS_FOR_ATTACHMENTS_TO_SEND") ) {
            long[] attachmentsKeys = data.getLongArrayExtra("TRANSLATOR_KEYS_FOR_ATTACHMENTS_TO_SEND");
            if(attachmentsKeys != null) {
                attachmentsBitmaps.clear();
                for (long id : attachmentsKeys) {
                    attachmentsBitmaps.put(id, BitmapCacheHelper.getInstance().getBitmapFromMemCache(id));
                }
                restoreAttachmentPreview();
            }

        }
    }

    /**
     * The path list is replaced only when the extra holds a non-null list.
     */
    private void setAttachmentsUris(Intent data) {
        if (data.hasExtra("TRANSLATOR_URIS_FOR_ATTACHMENTS_TO_SEND")) {
            ArrayList<String> attachmentsUris = data.getStringArrayListExtra("TRANSLATOR_URIS_FOR_ATTACHMENTS_TO_SEND");
            if(attachmentsUris != null) {
                this.attachmentsUris.clear();
                this.attachmentsUris.addAll(attachmentsUris);
            }
        }
    }

    /**
     * The original text is decrypted, gets the signature if it is enabled, and has its dynamic
     * fields replaced before it is sent.
     */
    private void sendOriginalMessage(Intent data) {
        if (data.hasExtra("TRANSLATOR_ENGLISH_MESSAGE_TO_SEND")) {
            String originalMessage = Cryptographer.getInstance().decrypt(data.getStringExtra("TRANSLATOR_ENGLISH_MESSAGE_TO_SEND"));
            Pair<String, Boolean> originalMessagePair = replaceDynamicFieldsIfNeeded(appendSignatureIfNeeded(originalMessage));
            sendMessage(originalMessagePair.first, originalMessagePair.second);
        }
    }

    /**
     * The translated text skips the signature step; only dynamic fields are replaced.
     */
    private void sendTranslatedMessage(Intent data) {
        if (data.hasExtra("TRANSLATOR_TRANSLATED_MESSAGE_TO_SEND")) {
            String originalMessage = Cryptographer.getInstance().decrypt(data.getStringExtra("TRANSLATOR_TRANSLATED_MESSAGE_TO_SEND"));
            Pair<String, Boolean> originalMessagePair = replaceDynamicFieldsIfNeeded(originalMessage);
            sendMessage(originalMessagePair.first, originalMessagePair.second);
        }
    }

    /**
     * The decrypted language code becomes the conversation default on the host activity. A null
     * result is ignored.
     */
    private void setDefaultLanguageCode(Intent data) {
        if (data.hasExtra("TRANSLATOR_DEFAULT_LANGUAGE")) {
            MessagesActivity activity = (MessagesActivity) getLifecycleActivity();
            if (activity == null) {
                return;
            }

            String languageCode = Cryptographer.getInstance().decrypt(data.getStringExtra("TRANSLATOR_DEFAULT_LANGUAGE"));

            if (languageCode != null) {
                activity.setConversationDefaultLanguageCode(languageCode);
            }
        }
    }

    /**
     * setChecked runs the globe listener when the state changes, so translation is also switched
     * on or off in the host activity.
     */
    private void setGlobeIconState(Intent data) {
        if (data.hasExtra("TRANSLATOR_GLOBE_ENABLED")) {
            translatorGlobeButton.setChecked(data.getBooleanExtra("TRANSLATOR_GLOBE_ENABLED", true));
        }
    }

    private void setSignatureState(Intent data) {
        if (data.hasExtra("TRANSLATOR_SIGNATURE_ENABLED")) {
            signatureButton.setChecked(data.getBooleanExtra("TRANSLATOR_SIGNATURE_ENABLED", false));
        }
    }

    private void setTextEditor(Intent data) {
        if (data.hasExtra("TRANSLATOR_ENGLISH_MESSAGE_BODY_TEXT")) {
            textEditor.setText(Cryptographer.getInstance().decrypt(data.getStringExtra("TRANSLATOR_ENGLISH_MESSAGE_BODY_TEXT")));
        }
    }

    /**
     * Every result handled in one call uses this timestamp, and processImageByUri uses it as the
     * attachment key.
     */
    private void handleSuccess(int requestCode, Intent data) {
        Timestamp date = new Timestamp(System.currentTimeMillis());

        switch (requestCode) {
            // attachment dialog result using the image URI set through onImageUri
            case AttachmentDialog.REQUEST_IMAGE_CAPTURE:
                // The camera wrote to the imageUri set through onImageUri. It is copied into a new
                // temp JPEG, which replaces imageUri when the copy succeeds, and is then
                // processed.
                if (null != imageUri) {
                    initLocalImageUri(imageUri);
                    processImageByUri(date);
                }
                break;
            // attachment dialog result carrying the image URI in the intent
            case AttachmentDialog.ACTIVITY_SELECT_IMAGE:
                // A picked image is copied into a temp JPEG first. If the copy fails, the error is
                // shown and logged and nothing is attached.
                if (null != data.getData()) {
                    if (initLocalImageUri(data.getData())) {
                        processImageByUri(date);
                    } else {
                        errorAttachingImage("Can't copy picked image");
                    }
                }
                break;
            case REQUEST_TEMPLATE:
                // The decrypted template goes to ComposerHelper together with the editor. Any
                // change it makes to the editor text runs the TextWatcher.
                if (data.hasExtra("template")) {
                    firebaseAnalyticsLogEvent(TAG, isNewConversation() ?
                            "NewMessage__Template_Add" :
                            "Conversation__Template_Add");
                    appliedTemplatesCount += 1;

                    ComposerHelper.processTemplate(
                            Cryptographer.getInstance().decrypt(data.getStringExtra("template")),
                            textEditor
                    );
                }
                break;
            default:
                Log.w(TAG, "Unknown request code!");
        }
    }

    /**
     * Turns imageUri into an attachment. It decodes the image with orientation correction, scales
     * very large images down, and recompresses files over the size limit. It then records the
     * bitmap and path under the timestamp key and shows the preview. Most failures log, report to
     * Crashlytics and return without attaching.
     */
    private void processImageByUri(Timestamp date) {
        if (null == imageUri) {
            errorAttachingImage("Image URI is null");
            return;
        }

        Log.d(TAG, "IMAGE URI=" + imageUri.getPath());

        Context context = getContext();
        if(context == null) {
            return;
        }

        Bitmap bitmap = getCompressedBitmapByUri(imageUri, true);

        if (null == bitmap) {
            errorAttachingImage("Bitmap is null");
            return;
        }

        // Images with more than 13253064 pixels are scaled to about that many while keeping the
        // aspect ratio: height = sqrt(limit / ratio), width = ratio * height. For a 2:1 image this
        // gives 5148x2574. The scaled bitmap is saved at quality 100, the larger temp file is
        // deleted, and imageUri points to the new file.
        if (13253064 < bitmap.getWidth() * bitmap.getHeight()) {
            double ratio = bitmap.getWidth() / (double) bitmap.getHeight();

            int height = (int) Math.sqrt((13253064 / ratio));
            int width = (int) (ratio * height);

            Log.w(TAG, "Rescaling image to " + width + "x" + height);

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

            File file = ImageUtils.saveCompressedFile(getContext(), bitmap, 100);

            if (null == file) {
                Log.e(TAG, "Can't open temporary JPEG file");
                crashlytics.log(TAG + " - " + "Can't open temporary JPEG file");
                return;
            }
            if (!new File(imageUri.getPath()).delete()) {
                Log.e(TAG, "Can't delete large temporary JPEG file");
                crashlytics.log(TAG + " - " + "Can't delete large temporary JPEG file");
            }
            imageUri = Uri.fromFile(file);
        }

        // Files over 665600 bytes are recompressed. A trial save at quality 50 gives a second
        // size. The two quality and size pairs and the limit go to ExponentialFunction, and its
        // result, raised to at least 1, is the final quality. The trial file is deleted after its
        // size is read.
        long size = CommonUtil.getFileSize(ValdetecTexterUtil.GetRealPathFromURI(getLifecycleActivity(), imageUri));
        if (size > 665600) {
            File file = ImageUtils.saveCompressedFile(getContext(), bitmap, 50);
            if (null == file) {
                Log.e(TAG, "Can't open temporary JPEG file");
                crashlytics.log(TAG + " - " + "Can't open temporary JPEG file");
                return;
            }
            long sizeNew = CommonUtil.getFileSize(file.getPath());
            if (!file.delete()) {
                Log.e(TAG, "Can't delete temporary JPEG file");
                crashlytics.log(TAG + " - " + "Can't delete temporary JPEG file");
            }
            int quality = (int) new ExponentialFunction(100, size, 50, sizeNew).getXbyY(665600);

            if (quality < 1) {
                Log.w(TAG, "unacceptable value of quality: changing it to minimal");
                crashlytics.log(TAG + " - " + "unacceptable value of quality: changing it to minimal");
                quality = 1;
            }

            file = ImageUtils.saveCompressedFile(getContext(), bitmap, quality);
            if (null == file) {
                Toaster.forceShowShort(getContext(), context.getString(R.string.cant_prepare_image));
                Log.e(TAG, context.getString(R.string.cant_prepare_image));
                crashlytics.log(TAG + " - " + context.getString(R.string.cant_prepare_image));
                return;
            }

            // The final file is decoded with doCorrection false, because the saved pixels come
            // from a bitmap that was already rotated.
            imageUri = Uri.fromFile(file);
            bitmap = getCompressedBitmapByUri(imageUri, false);

            if (null == bitmap) {
                Toaster.forceShowShort(getContext(), context.getString(R.string.cant_get_prepared_image));
                Log.e(TAG, context.getString(R.string.cant_get_prepared_image));
                crashlytics.log(TAG + " - " + context.getString(R.string.cant_get_prepared_image));
                return;
            }
        }

        // The timestamp key links the bitmap map, the memory cache and the path helper. Removing a
        // preview releases the entry in all three.
        Long attachId = date.getTime();
        attachmentsBitmaps.put(attachId, bitmap);
        attachmentsUris.add(imageUri.getPath());

        BitmapCacheHelper.getInstance().addBitmapToMemoryCache(attachId, bitmap);
        JPEGFilesHelper.getInstance().addPathToMemory(attachId, imageUri.getPath());
        restoreAttachmentPreview();
        displayUrlPreviewAttachment();
    }

    /**
     * Shows a toast to the user and adds a Crashlytics breadcrumb with the specific reason.
     */
    private void errorAttachingImage(String errorLog) {
        Toaster.forceShowShort(getContext(), getString(R.string.cant_attach_image));
        Log.e(TAG, getString(R.string.cant_attach_image));
        crashlytics.log(TAG + " - " + getString(R.string.cant_attach_image) + ": " + errorLog);
    }


    /**
     * Copies the content at the given uri into a new temp JPEG and points the field imageUri at
     * that file; the parameter has the same name as the field. It returns false, leaving the field
     * unchanged, when there is no activity, the temp file cannot be created, or opening, reading
     * or writing fails.
     */
    private boolean initLocalImageUri(Uri imageUri) {
        Activity activity = getLifecycleActivity();
        if(activity == null) return false;

        File file;
        try {
            file = ValdetecTexterUtil.createTempJpegFile(activity);
        } catch (IOException e) {
            String msg = e.getMessage();
            Log.e(TAG, msg);
            return false;
        }
        InputStream in = null;
        FileOutputStream out;
        try {
            in = activity.getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            Log.e(TAG, msg);
            return false;
        }
        if (null == in) {
            Log.e(TAG, "Unknown error");
            return false;
        }
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            Log.e(TAG, msg);
            StreamUtil.closeQuietly(in);
            return false;
        }

        // Copies in 64 KiB chunks until read reports no more bytes.
        byte[] buf = new byte[65536];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            String msg = e.getMessage();
            Log.e(TAG, msg);
            StreamUtil.closeQuietly(in);
            StreamUtil.closeQuietly(out);
            return false;
        }
        this.imageUri = Uri.fromFile(file);
        return true;
    }

    /**
     * Decodes the uri to a bitmap. When doCorrection is set and the reported orientation is
     * non-zero, it rotates the bitmap by that many degrees. Any exception gives null.
     */
    private Bitmap getCompressedBitmapByUri(Uri imageUri, boolean doCorrection) {
        Bitmap bitmap = null;
        try {
            int degrees = ValdetecTexterUtil.GetPhotoOrientation(getLifecycleActivity(), imageUri, ValdetecTexterUtil.GetRealPathFromURI(getLifecycleActivity(), imageUri));

            bitmap = ImageUtils.decodeBitmapByUri(getContext(), imageUri);
            if (doCorrection && degrees != 0) {
                bitmap = ImageUtils.RotateBitmap(bitmap, degrees);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.e(TAG, msg);
            return null;
        }
        return bitmap;
    }

    /**
     * Shows the strip and enables Send, then lets updateComposerAppearance apply the full Send
     * rules, which may disable it again.
     */
    private void displayUrlPreviewAttachment() {
        attachmentsList.setVisibility(View.VISIBLE);
        sendButton.setEnabled(true);
        updateComposerAppearance(textEditor.getText().toString());
    }

    /**
     * Only drops the pending uri and hides the strip. The bitmap and path collections are left for
     * callers to clear or restore.
     */
    private void resetAttachmentViewsAndData() {
        imageUri = null;
        attachmentsList.setVisibility(View.GONE);
    }

    /**
     * The attachment dialog passes the camera's target uri here before the capture result arrives.
     */
    @Override
    public void onImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The text sent is the editor text with the signature appended and dynamic fields
            // replaced. The analytics event is logged and the template count reset before
            // validation, so a rejected tap is still reported and still clears the count.
            case R.id.item_composer_send:
                Context context = getContext();
                if (context == null) {
                    return;
                }
                if (textEditor.getText() == null) {
                    return;
                }
                Pair<String, Boolean> messagePair = replaceDynamicFieldsIfNeeded(appendSignatureIfNeeded(textEditor.getText().toString()));
                String totalText = messagePair.first;
                Boolean containsCommonDynamicField = messagePair.second;

                MessagesActivity activity = (MessagesActivity) getLifecycleActivity();
                if (activity == null) {
                    return;
                }

                activity.firebaseLogEventSendTap(isNewConversation() ?
                                "NewMessage__Send_Tap" :
                                "Conversation__Send_Tap",
                        totalText.getBytes(UTF8_CHARSET).length,
                        !attachmentsBitmaps.isEmpty(),
                        getEmojiCount(totalText),
                        appliedTemplatesCount,
                        DynamicFields.getDynamicFieldsCount(totalText));

                appliedTemplatesCount = 0;

                if (!validateMessageSend(totalText))
                    return;

                // The sound player releases itself when playback completes.
                MediaPlayer sendingPlayer = MediaPlayer.create(context, R.raw.sending);
                sendingPlayer.setOnCompletionListener(MediaPlayer::release);
                sendingPlayer.start();

                sendMessage(totalText, containsCommonDynamicField);
                // sendMessage has already cleared the editor, so this re-evaluates the counter and
                // Send for the empty composer.
                updateComposerAppearance(textEditor.getText().toString());
                break;
            case R.id.unblock_view:
                publish("/contact/unblock", contact);
                break;
            case R.id.item_composer_attach:
                firebaseAnalyticsLogEvent(TAG, isNewConversation() ?
                        "NewMessage__Images_Tap" :
                        "Conversation__Images_Tap");

                // Without the MMS capability, an upgrade dialog is shown instead of the picker.
                // Otherwise the keyboard is hidden before the attachment dialog opens.
                if (!CapabilityManager.mmsEnabled(getContext())) {
                    DialogFactory.generateOneButtonAlertDialog(getLifecycleActivity(), getLifecycleActivity().getString(R.string.mms_message), getLifecycleActivity().getString(R.string.upgrade_title), false, 0, false).show();
                    break;
                }
                InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
                handleAttachButtonClicked();
                break;
            case R.id.item_composer_editor:
                // A tap on the editor opens the translator when the globe is on, and is logged as
                // the start of typing either way.
                if (translatorGlobeButton.isChecked()) {
                    openMessagesTranslatorActivity();
                    logAnalyticsEventOpenTranslatorFromComposeBox();
                }
                firebaseAnalyticsLogEvent(TAG, isNewConversation() ?
                        "NewMessage__TextView_StartTyping" :
                        "Conversation__TextView_StartTyping");
                break;
            case R.id.item_composer_templates:
                firebaseAnalyticsLogEvent(TAG, isNewConversation() ?
                        "NewMessage__Templates_Tap" :
                        "Conversation__Templates_Tap");

                handleTemplatesButtonClicked();
                break;
            case R.id.textview_signature:
                textEditor.requestFocus();
                break;
            case R.id.item_composer_translate_button:
                // The Translate button is visible only while the globe is on; it opens the
                // translator and logs the button as the navigation mode.
                openMessagesTranslatorActivity();
                Bundle params = AnalyticsHelper.createBundleTextLengthAndIsNewConversation(textEditor.length(), isNewConversation());
                params.putString("Translator_Navigation_Mode", "Translate_Button");
                firebaseAnalyticsLogEvent(TAG, "Open__Message_Translator", params);
                break;
        }
    }

    public boolean isTranslatorDisabled() {
        return !translatorGlobeButton.isChecked();
    }

    /**
     * Appends a blank line and the custom signature when the setting and the toggle are both on.
     * Example: "Hi" with signature "Bob" becomes "Hi\n\nBob".
     */
    private String appendSignatureIfNeeded(String totalText) {
        final Context context = getContext();

        boolean containsSignature = ApiSettingsSaver.getInstance(context.getApplicationContext()).isCustomSignatureEnabled()
                && signatureButton.isChecked();

        if (containsSignature) {
            totalText = totalText + "\n\n" +
                    ApiSettingsSaver.getInstance(context.getApplicationContext()).getCustomSignature();
        }

        return totalText;
    }

    /**
     * For one contact, every field is replaced with the contact's or the sender's values. For
     * groups, only entries 14 to 20, the sender values from the session, are replaced, so contact
     * fields stay in the text. The flag tells whether the text before replacement held a common
     * field. In v1, without templates, or without fields, the text comes back unchanged with
     * false.
     */
    private Pair<String, Boolean> replaceDynamicFieldsIfNeeded(String totalText) {
        final Context context = getContext();

        boolean containsCommonDynamicField = false;

        if (!isV1 && CapabilityManager.templatesEnabled(context)
                && DynamicFields.hasDynamicField(totalText)) {

            if (isSingleContactAddress()) {
                totalText = StringUtils.replaceEach(totalText, DynamicFields.getDynamicFieldNames(), getDynamicReplacements());
            } else {
                String replacedText = StringUtils.replaceEach(totalText,
                        Arrays.copyOfRange(DynamicFields.getDynamicFieldNames(), 14, 21),
                        Arrays.copyOfRange(dynamicReplacements, 14, 21));
                containsCommonDynamicField = DynamicFields.hasCommonDynamicField(totalText);
                totalText = replacedText;
            }
        }

        return new Pair<String, Boolean>(totalText, containsCommonDynamicField);
    }

    /**
     * Hands the draft to the translator screen. It passes the encrypted text when it is not blank,
     * the attachment keys with their bitmaps put into BitmapCacheHelper as on save, the paths, the
     * signature toggle, the language, the fingerprint and the contact. The outcome returns through
     * handleCancel.
     */
    public void openMessagesTranslatorActivity() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (textEditor.getText() == null) {
            return;
        }

        String messageToBeTranslated = textEditor.getText().toString();
        Intent translatorIntent = new Intent(context, MessageTranslatorActivity.class);
        translatorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();

        // Blank drafts leave out the MESSAGE_TEXT extra.
        if (messageToBeTranslated != null && !messageToBeTranslated.trim().isEmpty()) {
            bundle.putString("MESSAGE_TEXT", Cryptographer.getInstance().staticEncrypt(messageToBeTranslated));
        }


        if (attachmentsBitmaps.size() > 0) {
            long[] attachments = new long[attachmentsBitmaps.keySet().size()];
            ArrayList<Long> keys = new ArrayList(attachmentsBitmaps.keySet());
            for (int i=0; i<keys.size(); i++) {
                attachments[i] = keys.get(i);
            }
            bundle.putLongArray(EXTRA_MCF_ATTACHMENTS, attachments);
            for (Map.Entry<Long, Bitmap> pair : attachmentsBitmaps.entrySet()) {
                BitmapCacheHelper.getInstance().addBitmapToMemoryCache(pair.getKey(), pair.getValue());
            }
        }

        if(attachmentsUris.size() > 0) {
            bundle.putStringArray(EXTRA_MCF_ATTACHMENTS_URIS, attachmentsUris.toArray(new String[0]));
        }

        bundle.putBoolean("TRANSLATOR_SIGNATURE_ENABLED", signatureButton.isChecked());

        MessagesActivity activity = (MessagesActivity) getLifecycleActivity();
        if (activity != null) {
            bundle.putString(EXTRA_MCF_CONVERSATION_DEFAULT_LANGUAGE_CODE, activity.getConversationDefaultLanguageCode());
        }

        if (!StringUtil.isNullOrEmpty(fingerprint)) {
            bundle.putString(EXTRA_MCF_FINGERPRINT, fingerprint);
        }

        if (contact != null) {
            bundle.putSerializable(EXTRA_MCF_CONTACT, contact);
        }

        translatorIntent.putExtras(bundle);
        startActivityForResult(translatorIntent, REQUEST_MESSAGE_TRANSLATION);
    }

    /**
     * Blocked takes priority over opted out, which takes priority over missing info. Each of these
     * empties and hides the composer and shows its banner; otherwise the composer is shown and the
     * banner area is hidden. The compliance banner shows only in compliance mode and only when
     * none of the three applies.
     */
    private void setBannerViews(Contact contact) {
        boolean isBlocked = contact.isBlocked();
        boolean isOptedOut = contact.isOptOut();
        boolean isContactInfoMissing;

        if (isBlocked) {
            resetAndHideEditor();
            parentBannerView.setVisibility(View.VISIBLE);
            blockedView.setVisibility(View.VISIBLE);
            isContactInfoMissing = false;
        } else if (isOptedOut) {
            resetAndHideEditor();
            parentBannerView.setVisibility(View.VISIBLE);
            blockedView.setVisibility(View.GONE);
            optedOutView.setVisibility(View.VISIBLE);
            isContactInfoMissing = false;
        } else {
            isContactInfoMissing = isContactInfoMissingForContact(contact);
            if (isContactInfoMissing) {
                resetAndHideEditor();
                parentBannerView.setVisibility(View.VISIBLE);
                blockedView.setVisibility(View.GONE);
                optedOutView.setVisibility(View.GONE);
                setContactInfoMissingLabel(false);
                contactInfoMissingView.setVisibility(View.VISIBLE);
            } else {
                composerView.setVisibility(View.VISIBLE);
                parentBannerView.setVisibility(View.GONE);
            }
        }

        if (isFarmers) {
            agreeAndSendBanner.setVisibility(isBlocked || isOptedOut || isContactInfoMissing ?
                    View.GONE : View.VISIBLE);
        } else {
            agreeAndSendBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the group members and shows the composer only if canSendMessage accepts the whole
     * list.
     */
    private void updateGroupBanners() {
        contactList = getContactList();
        boolean isSendable = MobileSdkHelperKt.canSendMessage(contactList);
        toggleEditorAndBannerVisibility(isSendable, true);
    }

    /**
     * Hiding the composer discards the draft text and the pending image. The attachment
     * collections are not touched.
     */
    private void resetAndHideEditor() {
        resetAttachmentViewsAndData();
        textEditor.setText("");
        composerView.setVisibility(View.GONE);
    }

    /**
     * A single contact is checked with the same list-based canSendMessage rule as a group.
     */
    private boolean isContactInfoMissingForContact(Contact contact) {
        List<Contact> contactList = new ArrayList<>();
        contactList.add(contact);

        return !MobileSdkHelperKt.canSendMessage(contactList);
    }

    /**
     * Builds the member list. A multi-recipient address expands to the contacts stored in the
     * conversation under fingerprint, or, when there is no such conversation, to the contacts for
     * generalGroupContactIds. Any other address is looked up by itself. An exception stops the
     * loop and returns the contacts gathered so far.
     */
    private List<Contact> getContactList() {
        ArrayList<Contact> contactList = new ArrayList<>();

        try {
            for (String addressPart : addressList) {
                if (TexterStringUtil.isMultipleRecipientAddress(addressPart)) {
                    Conversation group = conversationLocalController.getConversationByFingerprint(fingerprint);

                    if (group != null) {
                        Contact[] contacts = new Gson().fromJson(group.contacts, Contact[].class);
                        for (Contact contact : contacts) {
                            addToContactList(contactList, contact.address);
                        }
                    } else {
                        addToContactListById(contactList);
                    }
                } else {
                    addToContactList(contactList, addressPart);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

        return contactList;
    }

    /**
     * The lookup result, which may be null, is passed with the address to CommonUtil, which adds
     * the list entry.
     */
    private void addToContactList(List<Contact> contactList, String address) throws IOException {
        Contact contact = contactLocalController.getContactByAddress(address);
        CommonUtil.addExistingOrEmptyContactToContactList(contactList, contact, address);
    }

    /**
     * Null first names become empty strings before these contacts join the list.
     */
    private void addToContactListById(List<Contact> contactList) throws IOException {
        List<Contact> contacts = contactLocalController.getContactsByIds(generalGroupContactIds);
        for (Contact contact : contacts) {
            if (contact.firstName == null) {
                contact.firstName = "";
            }
        }

        contactList.addAll(contacts);
    }

    /**
     * Shows either the composer or the missing-info banner. The host activity is told the result
     * through contactInfoCallback only for group conversations.
     */
    private void toggleEditorAndBannerVisibility(boolean isSendable, boolean isGroupConversation) {
        if (isSendable) {
            composerView.setVisibility(View.VISIBLE);
            parentBannerView.setVisibility(View.GONE);
            if (isGroupConversation) contactInfoCallback.onContactInfoUpdated(false);
        } else {
            resetAndHideEditor();
            parentBannerView.setVisibility(View.VISIBLE);
            setContactInfoMissingLabel(isGroupConversation);
            contactInfoMissingView.setVisibility(View.VISIBLE);
            if (isGroupConversation) contactInfoCallback.onContactInfoUpdated(true);
        }
    }

    /**
     * Turns the edit word in the label into a link. In a group it opens group details with the
     * resolved members and the fingerprint; otherwise it opens the contact editor. The link uses
     * the link color without underline, and the tap highlight is transparent.
     */
    private void setContactInfoMissingLabel(boolean isGroupConversation) {
        Context context = getContext();
        CommonUtil.createLink(
                contactInfoMissingLabel,
                getString(isGroupConversation ?
                        R.string.contact_info_missing_group_label : R.string.contact_info_missing_label),
                getString(R.string.edit_label),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Bundle params = AnalyticsHelper.createBundleMissingContactTap(isNewConversation(), isGroupConversation);

                        if (isGroupConversation) {
                            firebaseAnalyticsLogEvent(TAG, "Conversation__MissingContactsDetailsInGroup_Tap", params);
                            openGroupDetailsActivity(getLifecycleActivity(), contactList, fingerprint);
                        } else {
                            firebaseAnalyticsLogEvent(TAG, "Conversation__MissingContactDetails_Tap", params);
                            openContactEditActivity();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(context, R.color.text_link));
                        ds.setUnderlineText(false);
                    }
                }
        );

        contactInfoMissingLabel.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Opens the contact editor for validation. When a contact is known, it passes the address from
     * phoneNumberHelper, encrypted.
     */
    private void openContactEditActivity() {
        Intent contactEditActivity = new Intent(getLifecycleActivity(), ContactDetailsEditActivity.class);
        contactEditActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (contact != null) {
            String address = phoneNumberHelper.getAddress(contact.address);
            contactEditActivity.putExtra("CONTACT_ADDRESS", Cryptographer.getInstance().encrypt(address));
        }
        contactEditActivity.putExtra("FOR_VALIDATION", true);
        startActivityForResult(contactEditActivity, REQUEST_CONTACT_EDIT);
    }

    /**
     * Starts group details with the members and the encrypted fingerprint when present; no result
     * is requested.
     */
    private static void openGroupDetailsActivity(Context context, List<Contact> contactList, String fingerprint) {
        Intent groupDetailsActivity = new Intent(context, GroupDetailsActivity.class);
        groupDetailsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (contactList != null) {
            groupDetailsActivity.putExtra("group_contacts", (Serializable) contactList);
        }
        if (fingerprint != null) {
            groupDetailsActivity.putExtra("CONV_FINGERPRINT", Cryptographer.getInstance().encrypt(fingerprint));
        }
        groupDetailsActivity.putExtra("FOR_VALIDATION", true);
        context.startActivity(groupDetailsActivity);
    }

    /**
     * The enabled state and the background change together, so a disabled globe also looks
     * disabled.
     */
    private void toggleTranslatorState(boolean enabled) {
        if (enabled) {
            translatorGlobeButton.setEnabled(true);
            translatorGlobeButton.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.translate_button_selector, null));
        } else {
            translatorGlobeButton.setEnabled(false);
            translatorGlobeButton.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.globe_icon_disabled, null));
        }
    }

    /**
     * Each attachment becomes its own message carrying the full text. For each key, the first
     * remaining path is taken, stored through the presenter, removed from the list, and published
     * with that key. Without attachments, one text message is published with key 0. sendMessage
     * passes 0 as convId for a multi-address send and the parsed id for a group address.
     */
    private void sendGroupMessage(long convId,
                                     List<String> addressList,
                                     String totalText,
                                     String fingerPrint,
                                     boolean containsCommonDynamicField) {

        MessagesActivity activity = (MessagesActivity) getLifecycleActivity();

        if (attachmentsBitmaps.size() > 0) {
            for (Long id : attachmentsBitmaps.keySet()) {
                String imagePath = attachmentsUris.get(0);

                if(imagePath == null) {
                    Log.e(TAG, "Can't read local url of attachment");
                    crashlytics.log("Can't read local url of attachment");
                    break;
                }

                // send message, this is a independent operation
                Message groupMessage = presenter.sendGroupMessage(convId, totalText, fingerPrint, imagePath);
                attachmentsUris.remove(imagePath);
                if(activity != null && groupMessage != null) {
                    activity.getObservable().messageStoredInLocalDb();
                    // publish this event so that we send it out on the wire
                    publish("/account/group/send", groupMessage, id, addressList, convId, containsCommonDynamicField);
                }
            }
            attachmentsBitmaps.clear();
            attachmentsUris.clear();
        } else {
            // send message, this is a independent operation
            Message groupMessage = presenter.sendGroupMessage(convId, totalText, fingerPrint, "");
            if(activity != null && groupMessage != null) {
                activity.getObservable().messageStoredInLocalDb();
                // publish this event so that we send it out on the wire
                publish("/account/group/send", groupMessage, 0, addressList, convId, containsCommonDynamicField);
            }
        }
    }

    /**
     * Same pattern as sendGroupMessage for one address: one message per attachment with the full
     * text, or a single text message published with key 0.
     */
    private void sendSingleMessage(String address, String totalText, String fingerPrint) {
        MessagesActivity activity = (MessagesActivity) getLifecycleActivity();

        if (attachmentsBitmaps.size() > 0) {
            for (Long id : attachmentsBitmaps.keySet()) {
                String imagePath = attachmentsUris.get(0);

                if(imagePath == null) {
                    Log.e(TAG, "Can't read local url of attachment");
                    crashlytics.log("Can't read local url of attachment");
                    break;
                }

                // send message, this is a independent operation
                Message groupMessage = presenter.sendMessage(address, totalText, fingerPrint, imagePath);
                attachmentsUris.remove(imagePath);
                if(activity != null && groupMessage != null) {
                    activity.getObservable().messageStoredInLocalDb();
                    // publish this event so that we send it out on the wire
                    publish("/account/messaging/send", groupMessage, id);
                }
            }
            attachmentsBitmaps.clear();
            attachmentsUris.clear();
        } else {
            // send message, this is a independent operation
            Message groupMessage = presenter.sendMessage(address, totalText, fingerPrint, "");
            if(activity != null && groupMessage != null) {
                activity.getObservable().messageStoredInLocalDb();
                // publish this event so that we send it out on the wire
                publish("/account/messaging/send", groupMessage, 0);
            }
        }
    }

    /**
     * Routes the send. In v1, a single contact goes through the presenter once per attachment,
     * while several addresses publish one configured message for all of them. In v2, a
     * "group:/<id>" address sends to that conversation, several addresses send as a group of their
     * distinct values with id 0, and one plain address sends singly. Example: "group:/42" sends to
     * conversation 42.
     */
    private void sendMessage(String totalText, boolean containsCommonDynamicField) {
        MessagesActivity activity = (MessagesActivity) getLifecycleActivity();

        if(SessionSaver.getInstance(getContext()).isV1()) {
            if(isSingleContactAddress()) {
                if (attachmentsBitmaps.size() > 0) {
                    for (Long id : attachmentsBitmaps.keySet()) {
                        String imagePath = attachmentsUris.get(0);

                        if(imagePath == null) {
                            Log.e(TAG, "Can't read local url of attachment");
                            crashlytics.log("Can't read local url of attachment");
                            break;
                        }

                        // send message, this is a independent operation
                        Message message = presenter.sendMessage(addressList.get(0), totalText, fingerprint, imagePath);
                        attachmentsUris.remove(imagePath);
                        if(activity != null && message != null) {
                            activity.getObservable().messageStoredInLocalDb();
                        }
                        publish("/account/messaging/send", message, id);
                    }
                    attachmentsBitmaps.clear();
                    attachmentsUris.clear();
                } else {
                    // send message, this is a independent operation
                    Message message = presenter.sendMessage(addressList.get(0), totalText, fingerprint, "");
                    if(activity != null && message != null) {
                        activity.getObservable().messageStoredInLocalDb();
                    }
                    publish("/account/messaging/send", message, 0);
                }
            } else {
                if(addressList == null) {
                    Log.e(TAG, "Can't send message due to addressList is null");
                    return;
                }

                Message configuredMessage = presenter.getConfiguredMessage(fingerprint, totalText);

                // publish this event so that we send out a message(s) on the wire
                publish("/account/message/send", new ArrayList<String>(addressList), configuredMessage, containsCommonDynamicField);
            }
        } else {
            boolean isSingeGroupAddress = isSingleGroupAddress();
            // Duplicates collapse in addressSet. Two equal addresses still make addressList longer
            // than 1 and so take the group branch, with one distinct address.
            Set<String> addressSet = new HashSet<>();
            if(!isSingeGroupAddress) {
                addressSet = new HashSet<>(addressList);
            }

            //groups only allowed for v2
            if (isSingeGroupAddress) {
                String convId = addressList.get(0).replace("group:/", "");
                long id = Long.parseLong(convId);
                sendGroupMessage(id, new ArrayList<String>(), totalText, fingerprint, containsCommonDynamicField);
            } else if (addressList.size() > 1) {
                sendGroupMessage(0, new ArrayList<String>(addressSet), totalText, fingerprint, containsCommonDynamicField);
            } else if (addressSet.size() == 1) {
                String address = addressList.get(0);
                sendSingleMessage(address, totalText, fingerprint );
            }
        }

        //Mark as read after sending a message
        if (StringUtils.isNotBlank(fingerprint)) {
            // Existing conversations are marked read after a send.
            publish("/account/conversation/read", fingerprint, "/message/send");
        }

        // Clearing the text editor and preview holder
        textEditor.setText("");
        // Clearing the editor just before ran the TextWatcher. The reset then hides the strip and
        // drops the pending uri.
        resetAttachmentViewsAndData();
    }

    /**
     * Compliance mode only changes the Send background; the enable rules stay the same.
     */
    private void setFarmersSendButton() {
        if (isFarmers) {
            sendButton.setBackgroundResource(R.drawable.send_button_farmers);
        }
    }

    /**
     * Exactly one of Send and Translate is visible at a time.
     */
    private void toggleTranslateButtonVisibility(boolean shouldOpenTranslator) {
        if (shouldOpenTranslator) {
            sendButton.setVisibility(View.GONE);
            translateButton.setVisibility(View.VISIBLE);
        } else {
            translateButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Analytics event names use this to choose between the NewMessage and Conversation prefixes.
     */
    private boolean isNewConversation() {
        return StringUtil.isNullOrEmpty(fingerprint);
    }

    /**
     * Replaces the recipients from the picker; a blank fingerprint becomes null, which means a new
     * conversation. For one contact, sendability uses the unsaved-contact rule when there is no
     * first name, otherwise the missing-info check, and the globe is enabled. For groups, the
     * members are snapshotted, saved groups are expanded only for new conversations, and the globe
     * is disabled. The arrays are nulled so the final update rebuilds them.
     */
    @Override
    public void onContactSelected(Set<String> addressSet, HashMap<String, GeneralContact> contactHashMap, String fingerprint) {
        this.fingerprint = StringUtils.isBlank(fingerprint) ? null : fingerprint;

        Log.d(TAG, "new contact list received");

        addressList = new ArrayList<>(addressSet);

        updateAttachmentButtonVisibility();
        if (isSingleContactAddress()) {
            GeneralContact generalContact = contactHashMap.get(addressList.get(0));
            if (generalContact != null) {
                contact = generalContact.getContact();
                boolean isContactSendable = StringUtil.isNullOrEmpty(contact.getFirstName()) ?
                        MobileSdkHelperKt.canSendMessageToUnsavedContacts() : !isContactInfoMissingForContact(contact);

                if (isTranslateCapabilityEnabled) {
                    toggleTranslatorState(true);
                }
                toggleEditorAndBannerVisibility(isContactSendable, false);
            }
        } else { // Should be group conversation
            Collection<GeneralContact> collection = contactHashMap.values();
            if (collection.size() > 0) {
                ArrayList<Contact> contactList = new ArrayList<>();
                generalGroupContactIds = new ArrayList<>();
                for (GeneralContact generalContact : collection) {
                    if (!generalContact.isGroup()) {
                        contactList.add(generalContact.getContact());
                    } else if (this.fingerprint == null) { // need to add saved group contacts to contactList
                        setGeneralGroupContacts(generalContact, contactList);
                    }
                }

                unmutableContacts = contactList.toArray(new Contact[0]);

                if (MobileSdkHelperKt.customFieldCustomizationsExist()) {
                    updateGroupBanners();
                }

                if (isTranslateCapabilityEnabled) {
                    toggleTranslatorState(false);
                }
            } else {
                // An empty contact map still shows the composer.
                Log.e(TAG, "Empty contacts values!");
                toggleEditorAndBannerVisibility(true, false);
            }
        }

        dynamicReplacements = null;
        dynamicFieldsLengthModifiers = null;
        updateComposerAppearance(textEditor.getText().toString());
    }

    /**
     * Adds the group's member ids to generalGroupContactIds and adds the members found locally to
     * the list. Lookup errors are logged and leave the list as it was.
     */
    private void setGeneralGroupContacts(GeneralContact generalContact, ArrayList<Contact> contactList) {
        List<SearchedGroup.GroupMember> groupMembers = Arrays.asList(generalContact.getGroup().getMembers());
        for (SearchedGroup.GroupMember groupMember : groupMembers) {
            generalGroupContactIds.add(String.valueOf(groupMember.getId()));
        }
        try {
            List<Contact> localContacts = contactLocalController.getContactsByIds(generalGroupContactIds);
            if (localContacts != null && localContacts.size() > 0) {
                contactList.addAll(localContacts);
            }
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            crashlytics.log("==X getContactsByIds(): Error getting contacts!");
        }
    }

    /**
     * Checks every char index and counts those for which TexterStringUtil.isEmoji reports an
     * emoji.
     */
    private int getEmojiCount(String messageText) {
        int emojiCount = 0;
        for (int i = 0; i < messageText.length(); i++) {
            if (TexterStringUtil.isEmoji(messageText, i)) {
                emojiCount++;
            }
        }

        return emojiCount;
    }

    /**
     * True when the editor is missing, its text is null, or its text is empty, so it can be called
     * before the view exists.
     */
    public boolean isMessageEmpty() {
        return null == textEditor || null == textEditor.getText() || textEditor.getText().toString().isEmpty();
    }

    /**
     * Values for the dynamic fields, in the index order of DynamicFields.getDynamicFieldNames().
     * Entries 0 to 13 describe the recipient and 14 to 20 the sender from the session; 19 and 20
     * are both the formatted phone number. A missing single contact is replaced by an empty filled
     * Contact stored in the field.
     */
    private String[] getDynamicReplacements() {

        SessionSaver session = SessionSaver.getInstance(getContext());

        if (isSingleContactAddress()) {
            if(contact == null) {
                Log.e(TAG, "getDynamicReplacements(): Contact is null!");
                crashlytics.log("==X getDynamicReplacements(): Contact is null!");
                contact = new Contact();
                contact.fillWithEmptyValues();
            }
            return new String[]{
                    contact.getFirstName(),             //0
                    contact.getLastName(),              //1
                    contact.getFullNameFromFirstLast(), //2
                    contact.getCompany(),               //3
                    contact.getJobTitle(),              //4
                    contact.getEmail(),                 //5
                    contact.getAddressLine1(),          //6
                    contact.getAddressLine2(),          //7
                    contact.getCity(),                  //8
                    contact.getState(),                 //9
                    contact.getPostalCode(),            //10
                    contact.getCountry(),               //11
                    contact.getCustom1(),               //12
                    contact.getCustom2(),               //13

                    session.getFirstName(),             //14
                    session.getLastName(),              //15
                    session.getDisplayName(),           //16
                    session.getEmail(),                 //17
                    session.getTitle(),                 //18
                    TexterStringUtil.beautifyPhoneNumber(session.getPhoneNumber()),     //19
                    TexterStringUtil.beautifyPhoneNumber(session.getPhoneNumber())      //20
            };
        } else {
            // In the group case, contacts come from the picker snapshot, or from the conversation
            // stored under fingerprint when the snapshot is null or empty.
            Contact[] contacts = unmutableContacts;
            if (contacts == null || contacts.length <= 0) {
                Conversation conversation = null;
                if (fingerprint != null) {
                    try {
                        conversation = conversationLocalController.getConversationByFingerprint(fingerprint);
                    } catch (IOException e) {
                        Log.e(TAG, "error", e);
                    }
                }
                if (conversation != null) {
                    contacts = new Gson().fromJson(conversation.contacts, Contact[].class);
                } else {
                    contacts = null;
                }
            }
            // Each flag turns true as soon as any member's value is null or empty. Such a field
            // maps to an empty replacement, shown red and blocking Send. Only fields that every
            // member has map to the non-empty FALSE placeholder. Example: with three members and
            // one missing a city, the city field is unknown.
            boolean noContacts = false;
            boolean firstNamesAreEqual = false;
            boolean lastNamesAreEqual = false;
            boolean fullNamesAreEqual = false;
            boolean companiesAreEqual = false;
            boolean jobTitlesAreEqual = false;
            boolean emailsAreEqual = false;
            boolean addressLine1sAreEqual = false;
            boolean addressLine2sAreEqual = false;
            boolean citiesAreEqual = false;
            boolean statesAreEqual = false;
            boolean postalCodesAreEqual = false;
            boolean countriesAreEqual = false;
            boolean custom1sAreEqual = false;
            boolean custom2sAreEqual = false;
            if (contacts != null) {
                for (Contact contactFromConversation : contacts) {
                    if (contactFromConversation == null) {
                        Log.e(TAG, "Contact from conversation is null!");
                        crashlytics.log("==X Contact from conversation is null!");
                    } else {
                        /* Prefer the locally stored contact when it differs from the conversation's copy;
                        a contact received from the server may not be stored locally. */
                        Contact ourContact = contactFromConversation;
                        try {
                            Contact localContact = contactLocalController.getContactByAddress(contactFromConversation.getAddress());
                            if (localContact != null && !contactFromConversation.mEquals(localContact)) {
                                ourContact = localContact;
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "error", e);
                        }

                        String firstName = ourContact.getFirstName();
                        if (firstName == null || firstName.isEmpty()) {
                            firstNamesAreEqual = true;
                        }
                        String lastName = ourContact.getLastName();
                        if (lastName == null || lastName.isEmpty()) {
                            lastNamesAreEqual = true;
                        }
                        String fullName = ourContact.getFullNameFromFirstLast();
                        if (fullName == null || fullName.isEmpty()) {
                            fullNamesAreEqual = true;
                        }
                        String company = ourContact.getCompany();
                        if (company == null || company.isEmpty()) {
                            companiesAreEqual = true;
                        }
                        String jobTitle = ourContact.getJobTitle();
                        if (jobTitle == null || jobTitle.isEmpty()) {
                            jobTitlesAreEqual = true;
                        }
                        String email = ourContact.getEmail();
                        if (email == null || email.isEmpty()) {
                            emailsAreEqual = true;
                        }
                        String addressLine1 = ourContact.getAddressLine1();
                        if (addressLine1 == null || addressLine1.isEmpty()) {
                            addressLine1sAreEqual = true;
                        }
                        String addressLine2 = ourContact.getAddressLine2();
                        if (addressLine2 == null || addressLine2.isEmpty()) {
                            addressLine2sAreEqual = true;
                        }
                        String city = ourContact.getCity();
                        if (city == null || city.isEmpty()) {
                            citiesAreEqual = true;
                        }
                        String state = ourContact.getState();
                        if (state == null || state.isEmpty()) {
                            statesAreEqual = true;
                        }
                        String postalCode = ourContact.getPostalCode();
                        if (postalCode == null || postalCode.isEmpty()) {
                            postalCodesAreEqual = true;
                        }
                        String country = ourContact.getCountry();
                        if (country == null || country.isEmpty()) {
                            countriesAreEqual = true;
                        }
                        String custom1 = ourContact.getCustom1();
                        if (custom1 == null || custom1.isEmpty()) {
                            custom1sAreEqual = true;
                        }
                        String custom2 = ourContact.getCustom2();
                        if (custom2 == null || custom2.isEmpty()) {
                            custom2sAreEqual = true;
                        }
                    }
                }
            } else {
                noContacts = true;
            }

            // With no contacts at all, every contact field gets an empty replacement, so all of
            // them are unknown for the group.
            return new String[]{
                    noContacts || firstNamesAreEqual ? "" : FALSE,            //0
                    noContacts || lastNamesAreEqual ? "" : FALSE,             //1
                    noContacts || fullNamesAreEqual ? "" : FALSE,             //2
                    noContacts || companiesAreEqual ? "" : FALSE,             //3
                    noContacts || jobTitlesAreEqual ? "" : FALSE,             //4
                    noContacts || emailsAreEqual ? "" : FALSE,                //5
                    noContacts || addressLine1sAreEqual ? "" : FALSE,         //6
                    noContacts || addressLine2sAreEqual ? "" : FALSE,         //7
                    noContacts || citiesAreEqual ? "" : FALSE,                //8
                    noContacts || statesAreEqual ? "" : FALSE,                //9
                    noContacts || postalCodesAreEqual ? "" : FALSE,           //10
                    noContacts || countriesAreEqual ? "" : FALSE,             //11
                    noContacts || custom1sAreEqual ? "" : FALSE,              //12
                    noContacts || custom2sAreEqual ? "" : FALSE,              //13

                    session.getFirstName(),             //14
                    session.getLastName(),              //15
                    session.getDisplayName(),           //16
                    session.getEmail(),                 //17
                    session.getTitle(),                 //18
                    TexterStringUtil.beautifyPhoneNumber(session.getPhoneNumber()),     //19
                    TexterStringUtil.beautifyPhoneNumber(session.getPhoneNumber())      //20
            };
        }
    }

    /**
     * Per-field length changes for the counter, indexed like getDynamicFieldNames() and
     * getDynamicReplacements(). For one contact, each entry is the value's UTF-8 length minus a
     * fixed per-field constant, and a null value counts as length 0. Example: first name "Anna" gives 4
     * - 12 = -8, so a message using that field is counted 8 bytes shorter.
     */
    private int[] getLengthModifiers() {
        SessionSaver session = SessionSaver.getInstance(getContext());

        // A missing contact is replaced the same way as in getDynamicReplacements, so both arrays
        // describe the same empty contact.
        if (isSingleContactAddress()) {
            if(contact == null) {
                Log.e(TAG, "getLengthModifiers(): Contact is null!");
                crashlytics.log("==X getLengthModifiers(): Contact is null!");
                contact = new Contact();
                contact.fillWithEmptyValues();
            }
            // Entries 19 and 20 use the formatted phone number's char length, not a UTF-8 byte
            // count.
            return new int[]{
                    contact.getFirstName() == null ? -12 : CharCounterHelper.getByteCountForText(contact.getFirstName()) - 12,                //0
                    contact.getLastName() == null ? -11 : CharCounterHelper.getByteCountForText(contact.getLastName()) - 11,                  //1
                    contact.getFullNameFromFirstLast() == null ? -6 : CharCounterHelper.getByteCountForText(contact.getFullNameFromFirstLast()) - 6, //2
                    contact.getCompany() == null ? -9 : CharCounterHelper.getByteCountForText(contact.getCompany()) - 9,                      //3
                    contact.getJobTitle() == null ? -11 : CharCounterHelper.getByteCountForText(contact.getJobTitle()) - 11,                  //4
                    contact.getEmail() == null ? -7 : CharCounterHelper.getByteCountForText(contact.getEmail()) - 7,                          //5
                    contact.getAddressLine1() == null ? -16 : CharCounterHelper.getByteCountForText(contact.getAddressLine1()) - 16,          //6
                    contact.getAddressLine2() == null ? -16 : CharCounterHelper.getByteCountForText(contact.getAddressLine2()) - 16,          //7
                    contact.getCity() == null ? -6 : CharCounterHelper.getByteCountForText(contact.getCity()) - 6,                            //8
                    contact.getState() == null ? -7 : CharCounterHelper.getByteCountForText(contact.getState()) - 7,                          //9
                    contact.getPostalCode() == null ? -13 : CharCounterHelper.getByteCountForText(contact.getPostalCode()) - 13,              //10
                    contact.getCountry() == null ? -9 : CharCounterHelper.getByteCountForText(contact.getCountry()) - 9,                      //11
                    contact.getCustom1() == null ? -DynamicFields.CUSTOM_FIELD_1.length() : CharCounterHelper.getByteCountForText(contact.getCustom1()) - DynamicFields.CUSTOM_FIELD_1.length(),      //12
                    contact.getCustom2() == null ? -DynamicFields.CUSTOM_FIELD_2.length() : CharCounterHelper.getByteCountForText(contact.getCustom2()) - DynamicFields.CUSTOM_FIELD_2.length(),      //13

                    session.getFirstName() == null ? -15 : CharCounterHelper.getByteCountForText(session.getFirstName()) - 15,                //14
                    session.getLastName() == null ? -14 : CharCounterHelper.getByteCountForText(session.getLastName()) - 14,                  //15
                    session.getDisplayName() == null ? -9 : CharCounterHelper.getByteCountForText(session.getDisplayName()) - 9,               //16
                    session.getEmail() == null ? -10 : CharCounterHelper.getByteCountForText(session.getEmail()) - 10,                        //17
                    session.getTitle() == null ? -14 : CharCounterHelper.getByteCountForText(session.getTitle()) - 14,                        //18
                    session.getPhoneNumber() == null ? -9 : TexterStringUtil.beautifyPhoneNumber(session.getPhoneNumber()).length() - 9,                    //19
                    session.getPhoneNumber() == null ? -17 : TexterStringUtil.beautifyPhoneNumber(session.getPhoneNumber()).length() - 17                   //20
            };
        } else {
            // Uses the same sources as getDynamicReplacements, but falls back to the stored
            // conversation only when the snapshot is null.
            Contact[] contacts = unmutableContacts;
            if (contacts == null) {
                Conversation conversation = null;
                if (fingerprint != null) {
                    try {
                        conversation = conversationLocalController.getConversationByFingerprint(fingerprint);
                    } catch (IOException e) {
                        Log.e(TAG, "error", e);
                    }
                }
                if (conversation != null) {
                    contacts = new Gson().fromJson(conversation.contacts, Contact[].class);
                }
            }
            // When both arrays come from the same state, having no contacts also makes every
            // contact replacement empty. updateComposerAppearance adds a modifier only for fields
            // with a non-empty replacement, so the noContacts entries then go uncounted.
            boolean noContacts = false;
            int firstNameLengthModifier = 0;
            int lastNameLengthModifier = 0;
            int fullNameLengthModifier = 0;
            int companyLengthModifier = 0;
            int jobTitleLengthModifier = 0;
            int emailLengthModifier = 0;
            int addressLine1LengthModifier = 0;
            int addressLine2LengthModifier = 0;
            int cityLengthModifier = 0;
            int stateLengthModifier = 0;
            int postalCodeLengthModifier = 0;
            int countryLengthModifier = 0;
            int custom1LengthModifier = 0;
            int custom2LengthModifier = 0;
            if (contacts != null) {
                for (Contact contactFromConversation : contacts) {
                    if (contactFromConversation == null) {
                        Log.e(TAG, "Contact from conversation is null!");
                        crashlytics.log("==X Contact from conversation is null!");
                    } else {
                        Contact ourContact = contactFromConversation;
                        try {
                            Contact localContact = contactLocalController.getContactByAddress(contactFromConversation.getAddress());
                            if (localContact != null && !contactFromConversation.mEquals(localContact)) {
                                ourContact = localContact;
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "error", e);
                        }


                        // For each field, the largest UTF-8 byte length over the members is kept,
                        // so the counter allows for the longest value any recipient might receive.
                        String firstName = ourContact.getFirstName();
                        if (null != firstName && CharCounterHelper.getByteCountForText(firstName) > firstNameLengthModifier) {
                            firstNameLengthModifier = CharCounterHelper.getByteCountForText(firstName);
                        }
                        String lastName = ourContact.getLastName();
                        if (null != lastName && CharCounterHelper.getByteCountForText(lastName) > lastNameLengthModifier) {
                            lastNameLengthModifier = CharCounterHelper.getByteCountForText(lastName);
                        }
                        String fullName = ourContact.getFullNameFromFirstLast();
                        if (null != fullName && CharCounterHelper.getByteCountForText(fullName) > fullNameLengthModifier) {
                            fullNameLengthModifier = CharCounterHelper.getByteCountForText(fullName);
                        }
                        String company = ourContact.getCompany();
                        if (null != company && CharCounterHelper.getByteCountForText(company) > companyLengthModifier) {
                            companyLengthModifier = CharCounterHelper.getByteCountForText(company);
                        }
                        String jobTitle = ourContact.getJobTitle();
                        if (null != jobTitle && CharCounterHelper.getByteCountForText(jobTitle) > jobTitleLengthModifier) {
                            jobTitleLengthModifier = CharCounterHelper.getByteCountForText(jobTitle);
                        }
                        String email = ourContact.getEmail();
                        if (null != email && CharCounterHelper.getByteCountForText(email) > emailLengthModifier) {
                            emailLengthModifier = CharCounterHelper.getByteCountForText(email);
                        }
                        String addressLine1 = ourContact.getAddressLine1();
                        if (null != addressLine1 && CharCounterHelper.getByteCountForText(addressLine1) > addressLine1LengthModifier) {
                            addressLine1LengthModifier = CharCounterHelper.getByteCountForText(addressLine1);
                        }
                        String addressLine2 = ourContact.getAddressLine2();
                        if (null != addressLine2 && CharCounterHelper.getByteCountForText(addressLine2) > addressLine2LengthModifier) {
                            addressLine2LengthModifier = CharCounterHelper.getByteCountForText(addressLine2);
                        }
                        String city = ourContact.getCity();
                        if (null != city && CharCounterHelper.getByteCountForText(city) > cityLengthModifier) {
                            cityLengthModifier = CharCounterHelper.getByteCountForText(city);
                        }
                        String state = ourContact.getState();
                        if (null != state && CharCounterHelper.getByteCountForText(state) > stateLengthModifier) {
                            stateLengthModifier = CharCounterHelper.getByteCountForText(state);
                        }
                        String postalCode = ourContact.getPostalCode();
                        if (null != postalCode && CharCounterHelper.getByteCountForText(postalCode) > postalCodeLengthModifier) {
                            postalCodeLengthModifier = CharCounterHelper.getByteCountForText(postalCode);
                        }
                        String country = ourContact.getCountry();
                        if (null != country && CharCounterHelper.getByteCountForText(country) > countryLengthModifier) {
                            countryLengthModifier = CharCounterHelper.getByteCountForText(country);
                        }
                        String custom1 = ourContact.getCustom1();
                        if (null != custom1 && CharCounterHelper.getByteCountForText(custom1) > custom1LengthModifier) {
                            custom1LengthModifier = CharCounterHelper.getByteCountForText(custom1);
                        }
                        String custom2 = ourContact.getCustom2();
                        if (null != custom2 && CharCounterHelper.getByteCountForText(custom2) > custom2LengthModifier) {
                            custom2LengthModifier = CharCounterHelper.getByteCountForText(custom2);
                        }
                    }
                }
            } else {
                noContacts = true;
            }

            // Each entry is the longest member value, in UTF-8 bytes, minus the same constant as in
            // the single-contact case. Example: longest company "Acme Corp" (9) gives 9 - 9 = 0.
            return new int[]{
                    noContacts ? 12 : firstNameLengthModifier - 12,                     //0
                    noContacts ? 11 : lastNameLengthModifier - 11,                      //1
                    noContacts ? 6 : fullNameLengthModifier - 6,                        //2
                    noContacts ? 9 : companyLengthModifier - 9,                         //3
                    noContacts ? 11 : jobTitleLengthModifier - 11,                      //4
                    noContacts ? 7 : emailLengthModifier - 7,                           //5
                    noContacts ? 16 : addressLine1LengthModifier - 16,                  //6
                    noContacts ? 16 : addressLine2LengthModifier - 16,                  //7
                    noContacts ? 6 : cityLengthModifier - 6,                            //8
                    noContacts ? 7 : stateLengthModifier - 7,                           //9
                    noContacts ? 13 : postalCodeLengthModifier - 13,                    //10
                    noContacts ? 9 : countryLengthModifier - 9,                         //11
                    noContacts ? DynamicFields.CUSTOM_FIELD_1.length() : custom1LengthModifier - DynamicFields.CUSTOM_FIELD_1.length(),                          //12
                    noContacts ? DynamicFields.CUSTOM_FIELD_2.length() : custom2LengthModifier - DynamicFields.CUSTOM_FIELD_2.length(),                          //13

                    session.getFirstName() == null ? -15 : CharCounterHelper.getByteCountForText(session.getFirstName()) - 15,        //14
                    session.getLastName() == null ? -14 : CharCounterHelper.getByteCountForText(session.getLastName()) - 14,          //15
                    session.getDisplayName() == null ? -9 : CharCounterHelper.getByteCountForText(session.getDisplayName()) - 9,       //16
                    session.getEmail() == null ? -10 : CharCounterHelper.getByteCountForText(session.getEmail()) - 10,                //17
                    session.getTitle() == null ? -14 : CharCounterHelper.getByteCountForText(session.getTitle()) - 14,                //18
                    session.getPhoneNumber() == null ? -9 : TexterStringUtil.beautifyPhoneNumber(session.getPhoneNumber()).length() - 9,            //19
                    session.getPhoneNumber() == null ? -17 : TexterStringUtil.beautifyPhoneNumber(session.getPhoneNumber()).length() - 17           //20
            };
        }
    }

    /**
     * The host activity must implement both callback interfaces; otherwise these casts throw
     * ClassCastException when the fragment attaches.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        contactInfoCallback = (IContactInfoCallback) activity;
        translatorGlobeButtonListener = (ITranslatorGlobeButtonListener) activity;
    }

    /**
     * The callbacks are cleared so the fragment keeps no reference to the detached activity.
     */
    @Override
    public void onDetach() {
        contactInfoCallback = null;
        translatorGlobeButtonListener = null;
        super.onDetach();
    }

    /**
     * Same event as the Translate button path, tagged with the compose box as the navigation mode.
     */
    private void logAnalyticsEventOpenTranslatorFromComposeBox() {
        Bundle params = AnalyticsHelper.createBundleTextLengthAndIsNewConversation(textEditor.length(), isNewConversation());
        params.putString("Translator_Navigation_Mode", "Compose_Box");
        firebaseAnalyticsLogEvent(TAG, "Open__Message_Translator", params);
    }

    /**
     * Driven by the globe toggle: setTranslatorState receives the new state, then
     * translateMessages is called when it is on or reloadOriginalMessages when it is off.
     */
    public interface ITranslatorGlobeButtonListener {
        void setTranslatorState(boolean shouldTranslateConversation);
        void translateMessages();
        void reloadOriginalMessages();
    }

    /**
     * toggleEditorAndBannerVisibility calls this only for group conversations, passing true when
     * the members' contact info blocks sending.
     */
    public interface IContactInfoCallback {
        void onContactInfoUpdated(boolean isContactInfoMissing);
    }
}
