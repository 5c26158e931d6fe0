/*
 * Runs a messaging screen built from three fragments: a contact card, a message list and a
 * composer. onCreate reads the launching intent into fields, adds the fragments, and, when there
 * is no fingerprint yet, subscribes to pub/sub topics so those fields are filled once the matching
 * conversation arrives. The intent can be a shared image, a browsable link, or extras passed
 * through Cryptographer. While the screen is active, its address, fingerprint and id are copied
 * into the "convers_data" preferences, and they are reset on pause. Keyboard visibility is tracked
 * by a layout listener and saved and restored around pause and resume. Translator callbacks are
 * forwarded to the list fragment, which is found by its class-name tag.
 */
package com.valdetec.texter.activities.main.v2.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.AbstractRoboFragmentActivity;
import com.valdetec.texter.activities.main.v2.LoginActivity;
import com.valdetec.texter.activities.main.v2.callback.AbstractCallback;
import com.valdetec.texter.activities.main.v2.controllers.ConversationLocalController;
import com.valdetec.texter.activities.main.v2.controllers.MessageLocalController;
import com.valdetec.texter.activities.main.v2.converter.AbstractConverterAdapter;
import com.valdetec.texter.activities.main.v2.converter.AddressListConverter;
import com.valdetec.texter.activities.main.v2.helper.PhoneNumberHelper;
import com.valdetec.texter.components.network.DtoConversionUtilities;
import com.valdetec.texter.dto.Contact;
import com.valdetec.texter.dto.Conversation;
import com.valdetec.texter.dto.GeneralContact;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.CommonUtil;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;

import valdetec.mobile.translator.TranslationLanguage;

/**
 * Takes contact selections from the contact card and callbacks declared by
 * MessagesComposerFragment, then relays the results to the list, composer or card fragment.
 */
public class MessagesActivity extends AbstractRoboFragmentActivity implements IOnContactSelectedListener
        , MessagesComposerFragment.IContactInfoCallback
        , MessagesComposerFragment.ITranslatorGlobeButtonListener {
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private final static String TAG = "MessagesActivity";
    /**
     * MessagesListFragment instances register here in onAttachFragment; calling
     * messageStoredInLocalDb notifies all of them.
     */
    private MessageObservable observable = new MessageObservable();
    /**
     * Built with the "US" region; initData uses it to turn textToNumber into the address.
     */
    private PhoneNumberHelper phoneNumberHelper = new PhoneNumberHelper("US");
    private static List<TranslationLanguage> translationLanguages;
    private String conversationDefaultLanguageCode;

    /**
     * Values stored under PREFERENCE_SOFTINPUT. NOT_DEFINED is both the read default and what
     * clearKeyboardState writes, so restoreKeyboardState opens the keyboard only after
     * saveKeyboardState has stored ENABLED.
     */
    private static final int SOFTINPUT_NOT_DEFINED = -1;
    private static final int SOFTINPUT_DISABLED = 0;
    private static final int SOFTINPUT_ENABLED = 1;
    private static final String PREFERENCE_SOFTINPUT = "preference_softinput";

    /**
     * Intent extra keys. initData passes each value through Cryptographer (staticDecrypt,
     * decryptLong or decryptBoolean), so senders must supply values in the form those calls
     * accept. CONTACT_ADDRESS, CONVERSATION_FINGERPRINT and CONVERSATION_ID are also the keys in
     * the "convers_data" preferences.
     */
    public static final String MESSAGE_TEXT = "MESSAGE_TEXT";
    public static final String MESSAGE_IMAGE = "MESSAGE_IMAGE";
    public static final String CONTACT_FIRST_NAME = "CONTACT_FIRST_NAME";
    public static final String CONTACT_LAST_NAME = "CONTACT_LAST_NAME";
    public static final String CONTACT_GROUP_NAME = "CONTACT_GROUP_NAME";
    public static final String CONTACT_ADDRESS = "CONTACT_ADDRESS";
    public static final String COMMA_DELIMITED_CONTACT_LIST = "COMMA_DELIMITED_CONTACT_LIST";
    public static final String CONTACT_LIST = "CONTACT_LIST";
    public static final String CONV_FINGERPRINT = "CONV_FINGERPRINT";
    public static final String IS_CONTACT_INFO_MISSING = "IS_CONTACT_INFO_MISSING";
    /**
     * Request codes matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 131;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 132;
    public static final String CONVERSATION_FINGERPRINT = "CONVERSATION_FINGERPRINT";

    public static final String IS_FROM_NOTIFICATION = "IS_FROM_NOTIFICATION";
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String TEXTTO_NUMBER = "TEXTTO_NUMBER";
    public static final String CONVERSATION_ID = "CONVERSATION_ID";

    /**
     * Used by translateMessages to translate the list's inbound messages.
     */
    @Inject
    @Named("messageLocalController")
    @Singleton
    private MessageLocalController messageLocalController;
    /**
     * Used by onContactSelected to look up an existing conversation for a single chosen recipient.
     */
    @Inject
    @Named("conversationLocalController")
    @Singleton
    private ConversationLocalController conversationLocalController;

    /**
     * Read with -1 as the fallback passed to decryptLong; it is replaced once a new conversation
     * is matched or a contact selection finds one.
     */
    private long conversationId;
    /**
     * A null or empty value marks a new conversation (isNewConversation). That choice decides
     * whether listeners are registered, which analytics event names are used, and whether contact
     * selections are handled.
     */
    private String fingerprint;
    private boolean isGroup;
    private String contactsString;
    /**
     * Built from the JSON in contactsString; for an existing conversation its size is what
     * getContactsCount reports.
     */
    private ArrayList<Contact> contacts;
    private String firstName;
    private String lastName;
    private String groupName;
    private String address;
    private String commaDelimitedContactList;
    private String bodyText;
    private boolean isStopped = false;
    private boolean isFromNotification = false;
    private Uri imageUri = null;
    private long messageId;
    private String textToNumber;
    /**
     * Set only for a browsable VIEW intent; when non-null, onCreate skips initData so the fields
     * the link supplied are kept.
     */
    private MessagingIntentUriParser parser = null;
    private AbstractCallback newConversationCreatedHandlerV1;
    private AbstractCallback conversationCreatedCallbackHandler;
    private AbstractCallback contactSelectedCallbackHandler;

    /**
     * tempAddress is the comma-joined form of the chosen recipients and addresses is its split
     * list; the new-conversation handler matches incoming conversations against both.
     */
    private String tempAddress;
    private ArrayList<String> addresses;
    private AbstractConverterAdapter<String, List<String>> addressConverter;

    private IOnContactSelectedListener composerContactSelectedListener;
    /**
     * Written by the global layout listener and read by saveKeyboardState on pause.
     */
    private boolean isKeyboardDisplayed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_messages_view);

        addresses = new ArrayList<>();

        // Only a fresh launch reads the intent and adds fragments. On recreation the
        // FragmentManager restores the fragments, and address, fingerprint and id come back
        // through onRestoreInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A true result means the screen cannot go on: the intent was null, was handed to
            // LoginActivity, or lacked its image or data, so the activity finishes at once.
            if (initIncomingImageOrDeepurl(intent)) {
                Log.e(TAG, "Can't work through incoming intent!");
                crashlytics.log("==M Can't work through incoming intent!");
                finish();
                return;
            }
            if (parser == null)
                initData(intent);

            // The fragments are added before the listener is registered, and the listener is
            // registered only when no fingerprint is known.
            initFragments();
            if (isNewConversation())
                registerMessageSentListener();
        }

        final View activityRootView = findViewById(R.id.main_messages);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference between the root view and the content view approximates the
                // keyboard height. For example, a root of 2000 px and content of 1300 px give 700
                // px, which exceeds 200 dp at a density of 2.75 (550 px), so the keyboard counts
                // as shown.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > CommonUtil.dpToPx(MessagesActivity.this, 200)) { // if more than 200 dp, it's probably a keyboard...
                    isKeyboardDisplayed = true;
                } else {
                    isKeyboardDisplayed = false;
                }
            }
        });

        // Clears pending notifications for this conversation; a new conversation has nothing to
        // clear.
        if (fingerprint != null && !fingerprint.isEmpty()) {
            publish("/system/notification/conversation/clear", fingerprint);
        }

        firebaseAnalyticsLogEvent(TAG, isNewConversation() ? "NewMessage__View" : "Conversation__View");
        showBannerIfNoConnection();
    }

    private void initData(Intent intent) {
        // Each extra goes through Cryptographer.getInstance(); the image string is parsed into a
        // Uri only when it is non-null.
        bodyText = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(MESSAGE_TEXT));
        String imageStringUri = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(MESSAGE_IMAGE));
        Uri messageImageUri = imageStringUri != null ? Uri.parse(imageStringUri) : null;

        // Overwrites imageUri only when the extras carry an image, so an image already taken from
        // a shared intent is kept.
        if (messageImageUri != null)
            imageUri = messageImageUri;
        firstName = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(CONTACT_FIRST_NAME));
        lastName = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(CONTACT_LAST_NAME));
        groupName = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(CONTACT_GROUP_NAME));
        address = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(CONTACT_ADDRESS));
        commaDelimitedContactList = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(COMMA_DELIMITED_CONTACT_LIST));
        contactsString = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(CONTACT_LIST));
        fingerprint = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(CONVERSATION_FINGERPRINT));
        conversationId = Cryptographer.getInstance().decryptLong(intent.getStringExtra(CONVERSATION_ID), -1L);

        // An address is a group when it holds a comma or "group:/". For example, "a,b" makes
        // isGroup true; a null address leaves it false.
        if (address != null) {
            isGroup = address.contains(",") || address.contains("group:/");
        }

        // contactsString holds a JSON array of webclient2 Contact DTOs, each converted into an app
        // Contact. On any exception the error is logged and the list keeps whatever was converted
        // before the failure.
        if (contactsString != null) {
            contacts = new ArrayList<>();
            if (contactsString != null && !contactsString.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    com.valdetec.webclient2.dto.Contact[] dtoContacts = gson.fromJson(contactsString, com.valdetec.webclient2.dto.Contact[].class);
                    for (int i = 0; i < dtoContacts.length; i++) {
                        contacts.add(DtoConversionUtilities.convertContact(this, dtoContacts[i]));
                    }
                } catch (Exception e) {
                    Log.i("PARSING CONTACTS", "Parsing contacts error");
                }
            }
        }

        isFromNotification = Cryptographer.getInstance().decryptBoolean(intent.getStringExtra(IS_FROM_NOTIFICATION));
        messageId = Cryptographer.getInstance().decryptLong(intent.getStringExtra(MESSAGE_ID), -1L);
        textToNumber = Cryptographer.getInstance().staticDecrypt(intent.getStringExtra(TEXTTO_NUMBER));
        // A text-to number replaces the address from CONTACT_ADDRESS with the helper's address for
        // that number.
        if (textToNumber != null) {
            address = phoneNumberHelper.getAddress(textToNumber);
        }

        // Copies the resolved address, fingerprint and id into the "convers_data" preferences.
        setConversationpreferences();
    }

    /**
     * Handles two intent shapes, an image share and a browsable link; any other intent falls
     * through and returns false, so the extras are read instead. It returns true whenever the
     * caller must finish.
     */
    private boolean initIncomingImageOrDeepurl(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "The incoming intent is null");
            crashlytics.log("==M The incoming intent is null");
            return true;
        }

        final String action = intent.getAction();
        final String type = intent.getType();
        final Set<String> categories = intent.getCategories();

        // Matches ACTION_SEND with any image MIME type, compared in lower case.
        if (action != null && action.equals(Intent.ACTION_SEND) && type != null && type.toLowerCase().startsWith("image/")) {
            // Without an active account, the same intent is redirected to LoginActivity, so the
            // shared content reaches the login flow while this activity finishes.
            if (!SessionSaver.getInstance(this).isActiveAccountExists()) {
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                return true;
            }
            // The EXTRA_STREAM Uri becomes imageUri, which later selects the image variant of the
            // composer.
            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                Log.e(TAG, "Wrong intent data! Is malicious application sending intent?");
                Toast.makeText(this, R.string.cant_load_shared_image, Toast.LENGTH_SHORT).show();
                return true;
            }
            imageUri = uri;
        } else if (action != null && action.equals(Intent.ACTION_VIEW) && categories != null && categories.contains(Intent.CATEGORY_BROWSABLE)) {
            if (!SessionSaver.getInstance(this).isActiveAccountExists()) {
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                return true;
            }
            Uri data = intent.getData();
            if (data == null) {
                Log.e(TAG, "The incoming intent data can't be null!");
                crashlytics.log("==M The incoming intent data can't be null!");
                return true;
            }

            parser = new MessagingIntentUriParser(this, data);
            if (!parser.isValidUri()) {
                Log.w(TAG, "The incoming uri isn't valid!");
                crashlytics.log("==M The incoming uri isn't valid!");
                return false;
            }

            // The recipients and body come from the link. Any contacts the link carries are
            // converted to remote DTOs and published on "/contacts/save".
            textToNumber = parser.getCommaDelimitedContacts();
            bodyText = parser.getMessageBody();
            List<Contact> contactsForSaving = parser.getContactsForSaving();
            if (contactsForSaving != null && contactsForSaving.size() > 0) {
                List<com.valdetec.webclient2.dto.Contact> remoteContacts = new ArrayList<>();
                for (Contact contact : contactsForSaving) {
                    remoteContacts.add(DtoConversionUtilities.convertToExtendedContact(this, contact));
                }
                publish("/contacts/save", remoteContacts);
            }
        }

        return false;
    }

    /**
     * Each fragment is tagged with its class simple name; getMessageListFragment,
     * getMessageComposerFragment and the analytics methods find them again by that tag.
     */
    private void initFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        ContactCardFragment contactCardFragment = ContactCardFragment.newInstance(firstName, lastName, groupName, commaDelimitedContactList, contactsString, address, fingerprint, textToNumber, true, true);
        contactCardFragment.setOnContactSelectedListener(this);
        transaction.add(R.id.main_messages_contact_selection, contactCardFragment, ContactCardFragment.class.getSimpleName());
        transaction.add(R.id.messages_list_container, MessagesListFragment.newInstance(fingerprint, conversationId, isGroup, isFromNotification, messageId), MessagesListFragment.class.getSimpleName());
        // With a shared image, the composer is built from the image and body; otherwise it is
        // built from the conversation's address, fingerprint and id.
        if (imageUri == null) {
            transaction.add(R.id.main_messages_composer_wrapper, MessagesComposerFragment.newInstance(address, fingerprint, conversationId, bodyText), MessagesComposerFragment.class.getSimpleName());
        } else {
            transaction.add(R.id.main_messages_composer_wrapper, MessagesComposerFragment.newInstance(imageUri, bodyText), MessagesComposerFragment.class.getSimpleName());
        }
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Resets the stored keyboard state to NOT_DEFINED, so a later screen does not reopen the
        // keyboard.
        clearKeyboardState();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as a denial; only the write-storage result also logs
        // an analytics event.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    firebaseAnalyticsLogEvent(TAG, "Request__StoragePermissions_Allow_Tap");
                    Toast.makeText(this, R.string.permission_data_storage_allowed, Toast.LENGTH_SHORT).show();
                } else {
                    firebaseAnalyticsLogEvent(TAG, "Request__StoragePermissions_Deny_Tap");
                    Toast.makeText(this, R.string.permission_data_storage_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_data_storage_allowed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.permission_data_storage_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only address, fingerprint and id survive recreation; names, contacts and selected
        // recipients do not.
        outState.putString("MA_ADDRESS", address);
        outState.putString("MA_FINGERPRINT", fingerprint);
        outState.putLong("MA_ID", conversationId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        address = savedInstanceState.getString("MA_ADDRESS");
        fingerprint = savedInstanceState.getString("MA_FINGERPRINT");
        conversationId = savedInstanceState.getLong("MA_ID");
        // Recomputes isGroup with the same rule as initData and copies the restored values back
        // into the preferences.
        if (address != null) {
            isGroup = address.contains(",") || address.contains("group:/");
        }
        setConversationpreferences();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        isStopped = false;
        publish("/system/notification/conversation/clear", fingerprint);

        // Keyboard state is saved and restored only while the composer's translator is disabled.
        if (isTranslatorDisabled()) {
            restoreKeyboardState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the conversation preferences whenever the screen leaves the foreground.
        clearConversationPreferences();

        if (isTranslatorDisabled()) {
            saveKeyboardState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    /**
     * Returns false when the composer is not found, so keyboard state is then neither saved nor
     * restored.
     */
    private boolean isTranslatorDisabled() {
        MessagesComposerFragment messageComposerFragment = getMessageComposerFragment();
        if (messageComposerFragment == null)
            return false;
        return messageComposerFragment.isTranslatorDisabled();
    }

    /**
     * Every value is stored through staticEncrypt, with the id first turned into its decimal
     * string.
     */
    private void setConversationpreferences() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("convers_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CONTACT_ADDRESS, Cryptographer.getInstance().staticEncrypt(address));
        editor.putString(CONVERSATION_FINGERPRINT, Cryptographer.getInstance().staticEncrypt(fingerprint));
        editor.putString(CONVERSATION_ID, Cryptographer.getInstance().staticEncrypt(String.valueOf(conversationId)));
        editor.apply();
    }

    private void clearConversationPreferences() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("convers_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CONTACT_ADDRESS, null);
        editor.putString(CONVERSATION_FINGERPRINT, null);
        // The cleared state is a null address, a null fingerprint and an encrypted "0" as the id.
        editor.putString(CONVERSATION_ID, Cryptographer.getInstance().staticEncrypt(String.valueOf(0L)));
        editor.apply();
    }

    /**
     * Hides the keyboard, using a new View when nothing has focus, then stores whether the layout
     * listener last saw it open.
     */
    private void saveKeyboardState() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null)
            return;

        View view = getCurrentFocus();
        if (view == null)
            view = new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCE_SOFTINPUT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREFERENCE_SOFTINPUT, isKeyboardDisplayed ? SOFTINPUT_ENABLED : SOFTINPUT_DISABLED);
        editor.apply();
    }

    private void restoreKeyboardState() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCE_SOFTINPUT, Context.MODE_PRIVATE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        // Shows the keyboard only when ENABLED was stored; NOT_DEFINED and DISABLED leave it
        // closed.
        if (sharedPreferences.getInt(PREFERENCE_SOFTINPUT, SOFTINPUT_NOT_DEFINED) == SOFTINPUT_ENABLED)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    private void clearKeyboardState() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCE_SOFTINPUT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREFERENCE_SOFTINPUT, SOFTINPUT_NOT_DEFINED);
        editor.apply();
    }

    private boolean isNewConversation() {
        return StringUtil.isNullOrEmpty(fingerprint);
    }

    public boolean isSharingFromExternal() {
        return imageUri != null;
    }

    /**
     * Two handlers are set up. One re-publishes the received-intent topic once a conversation is
     * created. The other waits for a conversation whose recipients match the current selection and
     * then adopts its fields.
     */
    private void registerMessageSentListener() {
        conversationCreatedCallbackHandler = new AbstractCallback() {
            @Override
            protected void runWithoutUiThread(EventData eventData) {
                MessagesActivity.this.publish("/intent/received/com.valdetec.texter.gcm.intent.RECEIVED");
            }
        };

        newConversationCreatedHandlerV1 = new AbstractCallback() {
            @Override
            protected void runWithoutUiThread(EventData eventData) {
                try {
                    Conversation conversation = EventDataUtil.getExtra(Conversation.class, eventData, 0);
                    // With one selected recipient, the conversation must have exactly the address
                    // in tempAddress; with no recipients selected, nothing matches.
                    if (addresses.size() == 1) {
                        if (conversation.address.equals(tempAddress)) {
                            firstName = conversation.lastContactFirstName;
                            lastName = conversation.lastContactLastName;
                            address = conversation.address;
                            fingerprint = conversation.fingerprint;
                            commaDelimitedContactList = conversation.commaDelimitedContactList;
                            conversationId = conversation.getId();
                            setConversationpreferences();
                            MessagesActivity.this.publish("/new/conversation/created/successfuly");
                            // Disabled after the first match, so later conversations cannot
                            // overwrite the adopted fields.
                            this.setEnabled(false);
                        }
                    } else if (addresses.size() > 1) {
                        // With several recipients, the conversation's list comes from its contacts
                        // JSON when present, otherwise from splitting its address on commas.
                        ArrayList<String> addressListFromDto = new ArrayList<>();
                        if (conversation.contacts != null && !conversation.contacts.isEmpty()) {
                            List<Contact> addressListFromJsonString = Arrays.asList(new Gson().fromJson(conversation.contacts, Contact[].class));
                            for (Contact contact : addressListFromJsonString) {
                                addressListFromDto.add(contact.getAddress());
                            }
                        } else {
                            addressListFromDto = new ArrayList<>(Arrays.asList(conversation.address.split(",")));
                        }
                        // isEqualCollection ignores order but counts duplicates. For example, a
                        // selection of [a, b] matches the address "b,a", while [a, a, b] does not.
                        boolean isAddressesEqual = CollectionUtils.isEqualCollection(addresses, addressListFromDto);
                        if (isAddressesEqual) {
                            firstName = conversation.lastContactFirstName;
                            lastName = conversation.lastContactLastName;
                            address = conversation.address;
                            fingerprint = conversation.fingerprint;
                            commaDelimitedContactList = conversation.commaDelimitedContactList;
                            conversationId = conversation.getId();
                            setConversationpreferences();
                            MessagesActivity.this.publish("/new/conversation/created/successfuly");
                            this.setEnabled(false);
                        }
                    }
                } catch (Exception e) {
                    Log.e("CONT_CARD", "Bad data for new conversation");
                }
            }
        };
        subscribe("/done/conversation/created", conversationCreatedCallbackHandler);
        subscribe("/signal/conversation/receive", newConversationCreatedHandlerV1);
    }

    /**
     * The keys of the contact map are joined by AddressListConverter.restore into tempAddress,
     * then split on commas into addresses; a null result leaves addresses empty.
     */
    private void updateAddress(HashMap<String, GeneralContact> addresses) {
        List<String> list = new ArrayList<>(addresses.keySet());
        for (int index = 0, length = list.size(); index < length; index++) {
            list.set(index, list.get(index));
        }

        tempAddress = getAddressConverter().restore(list, null);
        this.addresses.clear();
        if (tempAddress != null)
            this.addresses.addAll(Arrays.asList(tempAddress.split(",")));
    }

    /**
     * Created lazily on first use and reused afterwards.
     */
    public AbstractConverterAdapter<String, List<String>> getAddressConverter() {
        if (addressConverter == null) {
            addressConverter = new AddressListConverter();
        }

        return addressConverter;
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof MessagesListFragment) {
            MessagesListFragment messagesListFragment = (MessagesListFragment) fragment;
            observable.addObserver(messagesListFragment);
        }

        if (fragment instanceof MessagesComposerFragment) {
            composerContactSelectedListener = (IOnContactSelectedListener)fragment;
        }
    }

    public MessageObservable getObservable() {
        return observable;
    }

    /**
     * setChanged has to come before notifyObservers; without it, Observable notifies no one.
     */
    public class MessageObservable extends Observable {
        public void messageStoredInLocalDb() {
            setChanged();
            notifyObservers();
        }

        public synchronized void addObserver(MessagesListFragment fragment) {
            super.addObserver(fragment);
        }
    }

    @Override
    public void onContactSelected(Set<String> addresses, HashMap<String, GeneralContact> contacts, String displayName) {
        // Ignored unless the activity is at least STARTED and the conversation is still new.
        boolean isActivityStarted = getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (!isActivityStarted) {
            return;
        }

        if (!isNewConversation()) {
            return;
        }

        updateAddress(contacts);
        Conversation conversation = null;
        String fingerprint = null;
        long id = 0L;
        String conversationAddress = null;
        List<String> addressList = new ArrayList<>(addresses);
        // Only a single recipient is looked up. A missing or deleted conversation, or several
        // recipients, leave a null fingerprint and id 0, which gives an empty list.
        if (addressList.size() == 1) {
            try {
                conversation = conversationLocalController.getConversationByAddress(addressList.get(0));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                crashlytics.recordException(e);
            }
            if (conversation != null && !conversation.deleted) {
                fingerprint = conversation.fingerprint;
                id = conversation.getId();
                conversationAddress = conversation.address;
            }
        }

        if (composerContactSelectedListener != null) {
            // Passes the found fingerprint, or null, as the listener's third argument.
            composerContactSelectedListener.onContactSelected(addresses, contacts, fingerprint);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Swaps in a list for the found conversation, or an empty one. It is never marked as from
        // a notification and uses -1 as the message id; isGroup(...) also updates the field.
        transaction.replace(R.id.messages_list_container, MessagesListFragment.newInstance(fingerprint, id, isGroup(conversationAddress), false, -1L), MessagesListFragment.class.getSimpleName());
        transaction.commit();
    }

    @Override
    public void onContactInfoUpdated(boolean isContactInfoMissing) {
        // Forwards the composer's missing-info flag to the contact card, if it is present.
        ContactCardFragment contactCardFragment = (ContactCardFragment) getSupportFragmentManager().findFragmentByTag(ContactCardFragment.class.getSimpleName());
        if (contactCardFragment != null) {
            contactCardFragment.setContactInfoMissing(isContactInfoMissing);
        }
    }

    @Override
    public void translateMessages() {
        MessagesListFragment messagesListFragment = getMessageListFragment();
        if (messagesListFragment == null)
            return;

        // A new conversation has no fingerprint, so there is nothing to translate.
        String conversationFingerPrint = fingerprint;
        if (conversationFingerPrint == null)
            return;

        messagesListFragment.translateInboundMessagesForConversation(conversationFingerPrint, messageLocalController);
    }

    @Override
    public void setTranslatorState(boolean isEnabled) {
        MessagesListFragment messagesListFragment = getMessageListFragment();
        if (messagesListFragment == null)
            return;
        messagesListFragment.setTranslatorState(isEnabled);
    }

    @Override
    public void reloadOriginalMessages() {
        MessagesListFragment messagesListFragment = getMessageListFragment();
        if (messagesListFragment == null)
            return;
        messagesListFragment.reloadOriginalMessages();
    }

    private MessagesListFragment getMessageListFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (MessagesListFragment) fragmentManager.findFragmentByTag(MessagesListFragment.class.getSimpleName());
    }

    private MessagesComposerFragment getMessageComposerFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (MessagesComposerFragment) fragmentManager.findFragmentByTag(MessagesComposerFragment.class.getSimpleName());
    }

    public String getConversationDefaultLanguageCode() {
        return conversationDefaultLanguageCode;
    }

    public void setConversationDefaultLanguageCode(String languageCode) {
        this.conversationDefaultLanguageCode = languageCode;
    }

    /**
     * Updates the isGroup field only for a non-null address; a null address returns false and
     * leaves the field unchanged.
     */
    private boolean isGroup(String address) {
        boolean isGroup = false;
        if (address != null) {
            isGroup = address.contains(",") || address.contains("group:/");
            this.isGroup = isGroup;
        }
        return isGroup;
    }

    /**
     * Logs nothing unless both the contact card and the list fragment are present, since the
     * bundle draws counts and timing from both.
     */
    public void firebaseLogEventSendTap(String eventName, int segmentCount, boolean isAttachment, int codeLength, int attachmentSize, int maximumEncodedCharacterLength) {
        ContactCardFragment contactCardFragment = (ContactCardFragment) getSupportFragmentManager().findFragmentByTag(ContactCardFragment.class.getSimpleName());
        MessagesListFragment messagesListFragment = (MessagesListFragment) getSupportFragmentManager().findFragmentByTag(MessagesListFragment.class.getSimpleName());

        if (contactCardFragment == null || messagesListFragment == null)
            return;

        Bundle bundle = AnalyticsHelper.createBundleMessageSendTap(segmentCount, isAttachment, TexterStringUtil.isMultipleRecipientAddress(address), getContactsCount(), maximumEncodedCharacterLength, attachmentSize, codeLength, contactCardFragment.getInvalidContacts(), contactCardFragment.getBlockedContacts(), contactCardFragment.getNamedContacts(), contactCardFragment.getUnnamedContacts(), contactCardFragment.getOptoutContacts(), messagesListFragment.isfirstMessage(), messagesListFragment.timeSinceLastMessage());
        firebaseAnalyticsLogEvent(TAG, eventName, bundle);
    }

    /**
     * Logs an abandon event only when the composer exists and holds text; the event name depends
     * on whether the conversation is new.
     */
    public void firebaseLogEventMessageAbandon() {
        MessagesComposerFragment messagesComposerFragment = (MessagesComposerFragment) getSupportFragmentManager().findFragmentByTag(MessagesComposerFragment.class.getSimpleName());
        if (messagesComposerFragment == null) {
            return;
        }
        if (messagesComposerFragment.isMessageEmpty()) {
            return;
        }

        String eventName = isNewConversation() ? "NewMessage__Message_Abandon" : "Conversation__Message_Abandon";
        firebaseAnalyticsLogEvent(TAG, eventName);
    }

    /**
     * A new conversation counts the selected recipients; an existing one counts the parsed
     * contacts, or 0 when there are none.
     */
    int getContactsCount() {
        if (isNewConversation()) {
            return addresses.size();
        } else {
            return contacts == null ? 0 : contacts.size();
        }
    }
}
