/*
 * Holds the event names and parameter keys that the app reports to an analytics logger, together
 * with static factories that pack each event's parameters into a new Android Bundle. A caller
 * picks one of the public event-name constants and, for events that carry data, calls the matching
 * createBundle method so that the key spellings stay in this class. The private key constants are
 * read only by those factories, and a few public constants are also used as keys rather than event
 * names. Several factories shift zero-based positions to one-based before storing them. The class
 * keeps no mutable state and cannot be instantiated, and every factory returns a fresh Bundle.
 */
package com.valdetec.texter.util;

import android.os.Bundle;

/**
 * Final utility holder: every member is static. The private constructor at the end blocks
 * instances, so it is used only through its constants and factory methods.
 */
public final class AnalyticsHelper {

    /**
     * Event names follow a Screen__Element_Action pattern, with a double underscore between the
     * screen part and the rest. The error events further down are the exception to that pattern.
     */
    public static final String ALL_SCREENS_NO_CONNECTION_VIEW = "AllScreens__NoConnection_View";

    public static final String ATTACHMENTS_BACK_TAP           = "Attachments__Back_Tap";
    public static final String ATTACHMENTS_SAVE_TAP           = "Attachments__Save_Tap";
    public static final String ATTACHMENTS_SHARE_TAP          = "Attachments__Share_Tap";
    public static final String ATTACHMENTS_IMAGE_TAP          = "Attachments__Image_Tap";
    public static final String ATTACHMENTS_ZOOM_IN            = "Attachments__Zoom_In";
    public static final String ATTACHMENTS_ZOOM_OUT           = "Attachments__Zoom_Out";
    public static final String ATTACHMENTS_SWIPE_LEFT         = "Attachments__Swipe_Left";
    public static final String ATTACHMENTS_SWIPE_RIGHT        = "Attachments__Swipe_Right";
    public static final String ATTACHMENTS_SWIPE_DOWN         = "Attachments__Swipe_Down";
    public static final String ATTACHMENTS_VIEW               = "Attachments__View";
    /**
     * Private parameter keys such as this one reach the analytics layer only through the factory
     * methods below. The same "Count" and "Index" strings are reused by the templates,
     * conversation list and new message groups. Each factory writes only one of these keys, so
     * they never clash inside a single Bundle.
     */
    private static final String ATTACHMENTS_COUNT             = "Count";
    private static final String ATTACHMENTS_INDEX             = "Index";

    public static final String CONTACT_DETAILS_ADD_TAP        = "ContactDetails__Add_Tap";
    public static final String CONTACT_DETAILS_AVATAR_TAP     = "ContactDetails__Avatar_Tap";
    public static final String CONTACT_DETAILS_BACK_TAP       = "ContactDetails__Back_Tap";
    public static final String CONTACT_DETAILS_EDIT_TAP       = "ContactDetails__Edit_Tap";
    public static final String CONTACT_DETAILS_NAME_TAP       = "ContactDetails__Name_Tap";
    public static final String CONTACT_DETAILS_PHONE_TAP      = "ContactDetails__Phone_Tap";
    public static final String CONTACT_DETAILS_VIEW           = "ContactDetails__View";
    public static final String CONTACT_DETAILS_MENU_CALL_TAP  = "ContactDetails__Menu_Call_Tap";
    public static final String CONTACT_DETAILS_MENU_COPY_TAP  = "ContactDetails__Menu_Copy_Tap";

    /**
     * The constant name starts with CONVERSATIONS_LIST, but the string that is logged carries the
     * ConversationList__ prefix, so reports list it under that screen.
     */
    public static final String CONVERSATIONS_LIST_LINE_SWITCHER_TAP = "ConversationList__LineSwitch_Tap";
    public static final String CONVERSATION_BACK_TAP              = "Conversation__Back_Tap";
    public static final String CONVERSATION_CONTACT_DETAILS_TAP   = "Conversation__ContactDetails_Tap";
    public static final String CONVERSATION_IMAGES_TAP            = "Conversation__Images_Tap";
    public static final String CONVERSATION_INBOUND_MESSAGE_LONG_PRESS  =
            "Conversation__InboundMessage_LongPress";
    /**
     * These two constants are public but serve as parameter keys, not event names.
     * createBundleMissingContactTap writes exactly one of them, chosen by its isGroup flag.
     */
    public static final String CONVERSATION_IS_NEW_CONTACT        = "Is_newContact";
    public static final String CONVERSATION_IS_NEW_GROUP          = "Is_newGroup";
    public static final String CONVERSATION_MESSAGE_ABANDON       = "Conversation__Message_Abandon";
    public static final String CONVERSATION_MISSING_CONTACT_DETAILS_IN_GROUP_TAP  =
            "Conversation__MissingContactsDetailsInGroup_Tap";
    public static final String CONVERSATION_MISSING_CONTACT_DETAILS_TAP  =
            "Conversation__MissingContactDetails_Tap";
    public static final String CONVERSATION_NAVIGATION_BAR_TAP    =
            "Conversation__NavigationBar_Tap";
    public static final String CONVERSATION_OUTBOUND_MESSAGE_LONG_PRESS = "Conversation__OutboundMessage_LongPress";
    public static final String CONVERSATION_OVER_600_CHARS        = "Conversation__Over_600_Chars";
    public static final String CONVERSATION_SEND_TAP              = "Conversation__Send_Tap";
    public static final String CONVERSATION_SIGNATURE_TAP         = "Conversation__Signature_Tap";
    public static final String CONVERSATION_TEMPLATES_TAP         = "Conversation__Templates_Tap";
    public static final String CONVERSATION_TEMPLATE_ADD          = "Conversation__Template_Add";
    public static final String CONVERSATION_TEXT_VIEW_START_TYPING  =
            "Conversation__TextView_StartTyping";
    public static final String CONVERSATION_VIEW                  = "Conversation__View";
    public static final String CONVERSATION_LIST_BACK_TAP         = "ConversationList__Back_Tap";
    public static final String CONVERSATION_LIST_CONVERSATION_TAP =
            "ConversationList__Conversation_Tap";
    public static final String CONVERSATION_LIST_DELETE_CANCEL_TAP  =
            "ConversationList__Delete_Cancel_Tap";
    public static final String CONVERSATION_LIST_DELETE_DELETE_TAP  =
            "ConversationList__Delete_Delete_Tap";
    public static final String CONVERSATION_LIST_LONG_PRESS       =
            "ConversationList__LongPress";
    public static final String CONVERSATION_LIST_RENAME_CANCEL_TAP  =
            "ConversationList__Rename_Cancel_Tap";
    public static final String CONVERSATION_LIST_RENAME_SAVE_TAP  =
            "ConversationList__Rename_Save_Tap";
    /**
     * The logged string is ConversationList__NoConnection_View, not a name derived from the
     * constant. Reports therefore show this event under the NoConnection wording.
     */
    public static final String CONVERSATION_LIST_SOMETHING_WRONG_VIEW   =
            "ConversationList__NoConnection_View";
    public static final String CONVERSATION_LIST_SWIPE_BLOCK      =
            "ConversationList__Swipe_Block";
    public static final String CONVERSATION_LIST_SWIPE_DELETE     =
            "ConversationList__Swipe_Delete";
    public static final String CONVERSATION_LIST_VIEW             =
            "ConversationList__View";
    /**
     * Key for the total line count that createBundleLineSwitcherView writes.
     */
    private static final String LINE_SWITCH_LINE_COUNT            = "LineCount";
    /**
     * Keys for the conversation list bundles. Index and Is_read come from
     * createBundleConversationTap, and Unread_number and Conversation_number come from
     * createBundleConversationListView.
     */
    private static final String CONVERSATION_LIST_PARAM_CONVERSATION_NUMBER =
            "Conversation_number";
    private static final String CONVERSATION_LIST_PARAM_IS_READ   =
            "Is_read";
    private static final String CONVERSATION_LIST_PARAM_INDEX     = "Index";
    private static final String CONVERSATION_LIST_PARAM_UNREAD_NUMBER = "Unread_number";

    public static final String EDIT_CONTACT_DETAILS_ADDRESS_LINE_1_TAP  =
            "EditContactDetails__AddressLine1_Tap";
    public static final String EDIT_CONTACT_DETAILS_ADDRESS_LINE_2_TAP  =
            "EditContactDetails__AddressLine2_Tap";
    public static final String EDIT_CONTACT_DETAILS_BACK_TAP      =
            "EditContactDetails__Back_Tap";
    public static final String EDIT_CONTACT_DETAILS_CITY_TAP      = "EditContactDetails__City_Tap";
    public static final String EDIT_CONTACT_DETAILS_COMPANY_TAP   =
            "EditContactDetails__Company_Tap";
    public static final String EDIT_CONTACT_DETAILS_COUNTRY_TAP   =
            "EditContactDetails__Country_Tap";
    public static final String EDIT_CONTACT_DETAILS_EMAIL_TAP     = "EditContactDetails__Email_Tap";
    public static final String EDIT_CONTACT_DETAILS_FIELD_1_TAP   = "EditContactDetails__Field1_Tap";
    public static final String EDIT_CONTACT_DETAILS_FIELD_2_TAP   = "EditContactDetails__Field2_Tap";
    public static final String EDIT_CONTACT_DETAILS_FIRST_NAME_TAP  =
            "EditContactDetails__FirstName_Tap";
    public static final String EDIT_CONTACT_DETAILS_JOB_TITLE_TAP =
            "EditContactDetails__JobTitle_Tap";
    public static final String EDIT_CONTACT_DETAILS_LAST_NAME_TAP =
            "EditContactDetails__LastName_Tap";
    public static final String EDIT_CONTACT_DETAILS_MENU_BACK_TAP   =
            "EditContactDetails__Menu_Back_Tap";
    public static final String EDIT_CONTACT_DETAILS_MENU_DISCARD_TAP  =
            "EditContactDetails__Menu_Discard_Tap";
    public static final String EDIT_CONTACT_DETAILS_NOTES_TAP     = "EditContactDetails__Notes_Tap";
    public static final String EDIT_CONTACT_DETAILS_POSTAL_CODE_TAP =
            "EditContactDetails__PostalCode_Tap";
    public static final String EDIT_CONTACT_DETAILS_SAVE_TAP      = "EditContactDetails__Save_Tap";
    public static final String EDIT_CONTACT_DETAILS_STATE_TAP     = "EditContactDetails__State_Tap";
    public static final String EDIT_CONTACT_DETAILS_VIEW          =
            "EditContactDetails__View";
    /**
     * Only key written by createBundleEditContacDetails.
     */
    private static final String EDIT_CONTACT_DETAILS_IS_BLANK     = "Is_blank";

    public static final String EDIT_GROUP_DETAILS_BACK_TAP        = "EditGroupDetails__Back_Tap";
    public static final String EDIT_GROUP_DETAILS_MENU_BACK_TAP   =
            "EditGroupDetails__Menu_Back_Tap";
    public static final String EDIT_GROUP_DETAILS_MENU_DISCARD_TAP  =
            "EditGroupDetails__Menu_Discard_Tap";
    public static final String EDIT_GROUP_DETAILS_SAVE_TAP        = "EditGroupDetails__Save_Tap";
    public static final String EDIT_GROUP_DETAILS_VIEW            = "EditGroupDetails__View";
    public static final String EDIT_GROUP_DETAILS_VISIT_WEB_APP_TAP =
            "EditGroupDetails__VisitWebApp_Tap";

    /**
     * Unlike the screen events, the error names use a single underscore or the Error__ prefix, so
     * they group apart from the screen events in reports.
     */
    public static final String ERROR_GET_TEMPLATES_EXCEPTION      =
            "Error_getTemplatesException";
    public static final String GROUP_DETAILS_AVATAR_TAP           =
            "GroupDetails__Avatar_Tap";
    public static final String GROUP_DETAILS_BACK_TAP             = "GroupDetails__Back_Tap";
    public static final String GROUP_DETAILS_CONTACT_TAP          = "GroupDetails__Contact_Tap";
    public static final String GROUP_DETAILS_EDIT_TAP             = "GroupDetails__Edit_Tap";
    public static final String GROUP_DETAILS_MISSING_CONTACT_DETAILS_TAP  =
            "GroupDetails__MissingContactDetails_Tap";
    public static final String GROUP_DETAILS_NAME_TAP             = "GroupDetails__Name_Tap";
    public static final String GROUP_DETAILS_VIEW                 = "GroupDetails__View";
    /**
     * This key has the same spelling as NEW_MESSAGE_PARAM_CONTACT_NUMBERS. Group details and new
     * message contact taps therefore report their contact count under one key name, each attached
     * to its own event.
     */
    private static final String GROUP_DETAILS_VIEW_CONTACT_NUMBERS  =
            "Contact_numbers";

    public static final String IMAGE_MENU_CAMERA_TAP              = "ImageMenu__Camera_Tap";
    public static final String IMAGE_MENU_LIBRARY_TAP             = "ImageMenu__Library_Tap";
    public static final String IMAGE_MENU_VIEW                    = "ImageMenu__View";

    public static final String LINE_SWITCH_CLOSE_TAP              = "LineSwitch__Close_Tap";
    public static final String LINE_SWITCH_LINE_TAP               = "LineSwitch__Line_Tap";
    public static final String LINE_SWITCH_VIEW                   = "LineSwitch__View";
    /**
     * Keys for createBundleLineSwitching. LineNumber is stored as passed, without the one-based
     * shift that the index factories apply.
     */
    private static final String LINE_SWITCH_ALREADY_ACTIVE        = "AlreadyActive";
    private static final String LINE_SWITCH_LINE_NUMBER           = "LineNumber";

    public static final String LOGIN_ALERT_CREDENTIALS_EMPTY_TAP  =
            "Login__Alert_CredentialsEmpty_Tap";
    public static final String LOGIN_ALERT_CREDENTIALS_INCORRECT_TAP =
            "Login__Alert_CredentialsIncorrect_Tap";
    public static final String LOGIN_ALERT_FAILED_TAP             = "Login__Alert_Failed_Tap";
    public static final String LOGIN_ALERT_LOGIN_EMPTY_TAP        =
            "Login__Alert_LoginEmpty_Tap";
    public static final String LOGIN_ALERT_NOLINES_TAP            = "Login__Alert_Nolines_Tap";
    public static final String LOGIN_ALERT_NO_CONNECTION_TAP      =
            "Login__Alert_NoConnection_Tap";
    public static final String LOGIN_ALERT_NO_CONNECTION_VIEW     =
            "Login__Alert_NoConnection_View";
    public static final String LOGIN_ALERT_PASSWORD_EXPIRED_CANCEL_TAP =
            "Login__Alert_PasswordExpired_Cancel_Tap";
    public static final String LOGIN_ALERT_PASSWORD_EXPIRED_OK_TAP =
            "Login__Alert_PasswordExpired_Ok_Tap";
    public static final String LOGIN_FORGOT_PASSWORD_TAP          =
            "Login__ForgotPassword_Tap";
    public static final String LOGIN_LOGIN_TAP                    = "Login__Login_Tap";
    public static final String LOGIN_NEXT_TAP                     = "Login__Next_Tap";
    public static final String LOGIN_VIEW                         = "Login__View";

    public static final String LOGOUT_MENU_CANCEL_TAP             = "LogoutMenu__Cancel_Tap";
    public static final String LOGOUT_MENU_LOGOUT_TAP             = "LogoutMenu__Logout_Tap";
    public static final String LOGOUT_MENU_VIEW                   = "LogoutMenu__View";

    public static final String MAIN_MENU_LOGOUT_TAP               = "MainMenu__Logout_Tap";
    public static final String MAIN_MENU_NEW_TEXT_TAP             = "MainMenu__NewText_Tap";
    public static final String MAIN_MENU_SETTINGS_TAP             = "MainMenu__Settings_Tap";
    public static final String MAIN_MENU_TAP                      = "MainMenu__Tap";
    public static final String MAIN_MENU_VIEW                     = "MainMenu__View";

    public static final String MESSAGE_MENU_COPY_TEXT_TAP         = "MessageMenu__CopyText_Tap";
    public static final String MESSAGE_MENU_DELETE_TAP            = "MessageMenu__Delete_Tap";
    public static final String MESSAGE_MENU_FORWARD_TAP           = "MessageMenu__Forward_Tap";
    public static final String MESSAGE_MENU_MARK_READ_TAP         = "MessageMenu__MarkRead_Tap";
    public static final String MESSAGE_MENU_MARK_UNREAD_TAP       = "MessageMenu__MarkUnread_Tap";
    public static final String MESSAGE_MENU_SHARE_IMAGE_TAP       = "MessageMenu__ShareImage_Tap";
    public static final String MESSAGE_MENU_VIEW                  = "MessageMenu__View";

    public static final String NEW_MESSAGE_BACK_TAP               = "NewMessage__Back_Tap";
    public static final String NEW_MESSAGE_CONTACT_TAP            = "NewMessage__Contact_Tap";
    public static final String NEW_MESSAGE_IMAGES_TAP             = "NewMessage__Images_Tap";
    public static final String NEW_MESSAGE_MESSAGE_ABANDON        = "NewMessage__Message_Abandon";
    public static final String NEW_MESSAGE_NO_SEARCH_RESULT       =
            "NewMessage__NoSearchResult";
    public static final String NEW_MESSAGE_OVER_50_CONTACTS       =
            "NewMessage__Over_50_Contacts";
    public static final String NEW_MESSAGE_OVER_600_CHARS         =
            "NewMessage__Over_600_Chars";
    public static final String NEW_MESSAGE_SEARCH_TAP             = "NewMessage__Search_Tap";
    public static final String NEW_MESSAGE_SEND_TAP               = "NewMessage__Send_Tap";
    public static final String NEW_MESSAGE_SIGNATURE_TAP          = "NewMessage__Signature_Tap";
    public static final String NEW_MESSAGE_TEMPLATES_TAP          = "NewMessage__Templates_Tap";
    public static final String NEW_MESSAGE_TEMPLATE_ADD           = "NewMessage__Template_Add";
    public static final String NEW_MESSAGE_TEXT_MENU_COPY         = "NewMessage__TextMenu_Copy";
    public static final String NEW_MESSAGE_TEXT_MENU_CUSTOM_ITEM  =
            "NewMessage__TextMenu_CustomItem";
    public static final String NEW_MESSAGE_TEXT_MENU_CUT          = "NewMessage__TextMenu_Cut";
    public static final String NEW_MESSAGE_TEXT_MENU_PASTE        = "NewMessage__TextMenu_Paste";
    public static final String NEW_MESSAGE_TEXT_MENU_SELECT_ALL   =
            "NewMessage__TextMenu_SelectAll";
    public static final String NEW_MESSAGE_TEXT_MENU_SHARE        = "NewMessage__TextMenu_Share";
    public static final String NEW_MESSAGE_TEXT_VIEW_START_TYPING =
            "NewMessage__TextView_StartTyping";
    public static final String NEW_MESSAGE_VIEW                   = "NewMessage__View";
    public static final String NEW_MESSAGE_TO_FIELD_TAP           =
            "NewMessage__ToField_Tap";
    /**
     * Keys for the new message send and contact tap bundles. They are split between
     * createBundleMessageSendTap and createBundleNewMessageContactTap, and some of them are
     * written by neither factory shown here.
     */
    private static final String NEW_MESSAGE_PARAM_ALREADY_SELECTED_NUMBER =
            "Already_selected_number";
    private static final String NEW_MESSAGE_PARAM_BLOCK_CONTACTS_NUMBER =
            "BlockContacts_number";
    private static final String NEW_MESSAGE_PARAM_COUNT           = "Count";
    private static final String NEW_MESSAGE_PARAM_IMAGE_ATTACHED  = "Image_attached";
    /**
     * This key and Contacts_number on the next line differ only in where the plural falls. The
     * contact tap factory writes this one, and the send tap factory writes the other, so the two
     * must not be swapped.
     */
    private static final String NEW_MESSAGE_PARAM_CONTACT_NUMBERS = "Contact_numbers";
    private static final String NEW_MESSAGE_PARAM_CONTACTS_NUMBER = "Contacts_number";
    private static final String NEW_MESSAGE_PARAM_DYNAMIC_FIELDS_NUMBER =
            "DynamicFields_number";
    private static final String NEW_MESSAGE_PARAM_EMOJIS_NUMBER   = "Emojis_number";
    private static final String NEW_MESSAGE_PARAM_INVALID_CONTACTS_NUMBER =
            "InvalidContacts_number";
    private static final String NEW_MESSAGE_PARAM_IS_CONTACT_UNNAMED =
            "Is_contact_unnamed";
    private static final String NEW_MESSAGE_PARAM_IS_FIRST_MESSAGE =
            "Is_FirstMessage";
    private static final String NEW_MESSAGE_PARAM_IS_GROUP        = "Is_group";
    private static final String NEW_MESSAGE_PARAM_NAMED_CONTACTS_NUMBER =
            "NamedContacts_number";
    private static final String NEW_MESSAGE_PARAM_OPTOUT_CONTACTS_NUMBER =
            "OptoutContacts_number";
    private static final String NEW_MESSAGE_PARAM_RESPONSE_TIME   = "Response_time";
    private static final String NEW_MESSAGE_PARAM_SELECTED_CONTACT_TYPE =
            "Selected_contact_type";
    private static final String NEW_MESSAGE_PARAM_SELECTED_INDEX  = "Selected_index";
    private static final String NEW_MESSAGE_PARAM_TEMPLATES_NUMBER =
            "Templates_number";
    private static final String NEW_MESSAGE_PARAM_UNNAMED_CONTACTS_NUMBER =
            "UnnamedContacts_number";
    /**
     * These two strings are values, not keys. createBundleNewMessageContactTap stores one of them
     * under Selected_contact_type, depending on its isGroup flag.
     */
    private static final String NEW_MESSAGE_CONST_SINGLE          = "Single_contact";
    private static final String NEW_MESSAGE_CONST_GROUP           = "Group";

    public static final String NOTIFICATION_MESSAGE_NOT_SENT_TAP  =
            "Notification__MessageNotSent_Tap";
    public static final String NOTIFICATION_MESSAGE_NOT_SENT_VIEW =
            "Notification__MessageNotSent_View";
    public static final String NOTIFICATION_PUSH_NEW_MESSAGE_RECEIVED =
            "Notification__Push_NewMessage_Received";
    public static final String NOTIFICATION_PUSH_NEW_MESSAGE_SEND =
            "Notification__Push_NewMessage_Send";
    public static final String NOTIFICATION_PUSH_NEW_MESSAGE_TAP  =
            "Notification__Push_NewMessage_Tap";
    public static final String NOTIFICATION_PUSH_NEW_MESSAGE_VIEW =
            "Notification__Push_NewMessage_View";

    public static final String REQUEST_STORAGE_PERMISSIONS_ALLOW_TAP =
            "Request__StoragePermissions_Allow_Tap";
    public static final String REQUEST_STORAGE_PERMISSIONS_DENY_TAP =
            "Request__StoragePermissions_Deny_Tap";
    public static final String REQUEST_STORAGE_PERMISSIONS_VIEW   =
            "Request__StoragePermissions_View";

    public static final String SETTINGS_BACK_TAP                  = "Settings__Back_Tap";
    public static final String SETTINGS_EMAIL_TAP                 = "Settings__Email_Tap";
    public static final String SETTINGS_PRIVACY_POLICY_TAP        =
            "Settings__PrivacyPolicy_Tap";
    public static final String SETTINGS_TERMS_OF_USE_TAP          =
            "Settings__TermsOfUse_Tap";
    public static final String SETTINGS_VERSION_TAP               = "Settings__Version_Tap";
    public static final String SETTINGS_VIEW                      = "Settings__View";

    public static final String TEMPLATES_CLOSE_TAP                = "Templates__Close_Tap";
    public static final String TEMPLATES_TEMPLATE_TAP             = "Templates__Template_Tap";
    public static final String TEMPLATES_VIEW                     = "Templates__View";
    /**
     * Template keys. Count and Count_with_dynamic hold integers, Medium_dynamic holds the double
     * average from createBundleTemplatesView, and Index and IsDynamic are written by
     * createBundleSelectTemplate.
     */
    private static final String TEMPLATES_COUNT_WITH_DYNAMIC      =
            "Count_with_dynamic";
    private static final String TEMPLATES_IS_DYNAMIC              = "IsDynamic";
    private static final String TEMPLATES_INDEX                   = "Index";
    private static final String TEMPLATES_COUNT                   = "Count";
    private static final String TEMPLATES_MEDIUM_DYNAMIC          = "Medium_dynamic";

    public static final String ERROR_LOADING_USER = "Error__Loading__User";

    public static final String ERROR_TRANSLATING_INBOUND_MESSAGE = "Error__Translating__Inbound__Message";

    /**
     * Event names for the outcome of a message send. Unlike the tap events, they take no parameter
     * bundle in this class.
     */
    public static final String MESSAGE_SEND_FAILED = "MessageSend__Failed";
    public static final String MESSAGE_SEND_SUCCESS = "MessageSend__Success";

    public static final String ERROR_LOADING_SCH_MESSAGES = "Error_Loading_SchMessages";

    /**
     * Event names for the scheduled message actions in a conversation. No factory here builds
     * parameters for them.
     */
    public static final String CONVERSATIONS_SCH_MESSAGE_HIDE = "Conversation__SchMessages_Hide";
    public static final String CONVERSATIONS_SCH_MESSAGE_SHOW = "Conversation__SchMessages_Show";
    public static final String CONVERSATIONS_SCH_MESSAGE_DELETE = "Conversation__SchMessages_Delete";


    /**
     * The stored Index is one-based, while the count is stored as passed. For example, showing the
     * first of three attachments (index 0, count 3) gives Index 1 and Count 3. Nothing checks that
     * the index is below the count.
     */
    public static Bundle createBundleAttachmentsView(int index, int count) {
        Bundle b = new Bundle();
        b.putInt(ATTACHMENTS_INDEX, index+1);
        b.putInt(ATTACHMENTS_COUNT, count);
        return b;
    }

    /**
     * Copies each count and flag unchanged under its own key. Only responseTime is transformed: it
     * becomes a human-readable bucket string, and it is left out entirely when it is not positive.
     * The callers supply all fourteen values.
     */
    public static Bundle createBundleMessageSendTap(int messageCount, boolean isImageAttached, boolean isGroup,
                                                    int contactsNumber, int dynamicFields, int templatesNumber,
                                                    final int emojisNumber, final int invalidContactsNumber,
                                                    final int blockContactsNumber, final int namedContactsNumber,
                                                    final int unnamedContactsNumber, final int optoutContactsNumber,
                                                    final boolean isFirstMessage, final long responseTime) {
        Bundle b = new Bundle();
        b.putInt(NEW_MESSAGE_PARAM_COUNT, messageCount);
        b.putBoolean(NEW_MESSAGE_PARAM_IS_GROUP, isGroup);
        b.putBoolean(NEW_MESSAGE_PARAM_IMAGE_ATTACHED, isImageAttached);
        b.putInt(NEW_MESSAGE_PARAM_CONTACTS_NUMBER, contactsNumber);
        b.putInt(NEW_MESSAGE_PARAM_DYNAMIC_FIELDS_NUMBER, dynamicFields);
        b.putInt(NEW_MESSAGE_PARAM_TEMPLATES_NUMBER, templatesNumber);
        // emoji
        b.putInt(NEW_MESSAGE_PARAM_EMOJIS_NUMBER, emojisNumber);
        b.putInt(NEW_MESSAGE_PARAM_INVALID_CONTACTS_NUMBER, invalidContactsNumber);
        b.putInt(NEW_MESSAGE_PARAM_BLOCK_CONTACTS_NUMBER, blockContactsNumber);
        b.putInt(NEW_MESSAGE_PARAM_NAMED_CONTACTS_NUMBER, namedContactsNumber);
        b.putInt(NEW_MESSAGE_PARAM_UNNAMED_CONTACTS_NUMBER, unnamedContactsNumber);
        b.putInt(NEW_MESSAGE_PARAM_OPTOUT_CONTACTS_NUMBER, optoutContactsNumber);
        b.putBoolean(NEW_MESSAGE_PARAM_IS_FIRST_MESSAGE, isFirstMessage);
        // With a zero or negative responseTime, the Response_time key is absent from the bundle
        // rather than holding a placeholder.
        if (responseTime > 0) {
            // responseTime is in seconds
            String value = "";
            // Integer division truncates toward the lower whole unit, and the unit word stays
            // plural. For example, 59 gives "59 seconds", 125 gives "2 minutes", 7199 gives "1
            // hours" and 200000 gives "2 days". Each boundary value starts the next bucket: 60
            // gives "1 minutes" and 86400 gives "1 days".
            if (responseTime < 60) {
                value = responseTime + " seconds";
            } else if (responseTime < 3600) {
                value = (responseTime / 60) + " minutes";
            } else if (responseTime < 86400) {
                value = (responseTime / 3600) + " hours";
            } else {
                value = (responseTime / 86400) + " days";
            }
            // The value is stored as a String, so reports see text categories rather than a number
            // that can be summed.
            b.putString(NEW_MESSAGE_PARAM_RESPONSE_TIME, value);
        }
        return b;
    }

    /**
     * The position is made one-based, so the top conversation (index 0) is reported as Index 1,
     * alongside its read flag.
     */
    public static Bundle createBundleConversationTap(int index, boolean isRead) {
        Bundle b = new Bundle();
        b.putInt(CONVERSATION_LIST_PARAM_INDEX, index+1);
        b.putBoolean(CONVERSATION_LIST_PARAM_IS_READ, isRead);
        return b;
    }

    /**
     * Builds the contact tap bundle. The contact type becomes one of the two string values defined
     * above, the position is shifted to one-based, and the contact count goes under
     * Contact_numbers.
     */
    public static Bundle createBundleNewMessageContactTap(int selectedIndex, boolean isGroup, int contactsNumber,
                                                          boolean isNamedContact, int count) {
        Bundle b = new Bundle();
        b.putString(NEW_MESSAGE_PARAM_SELECTED_CONTACT_TYPE, isGroup ?
                NEW_MESSAGE_CONST_GROUP : NEW_MESSAGE_CONST_SINGLE);
        // A tap on the third row (selectedIndex 2) is stored as Selected_index 3.
        b.putInt(NEW_MESSAGE_PARAM_SELECTED_INDEX, (selectedIndex+1));
        b.putInt(NEW_MESSAGE_PARAM_CONTACT_NUMBERS, contactsNumber);
        // The boolean argument is negated before it is stored under the Is_contact_unnamed key.
        b.putBoolean(NEW_MESSAGE_PARAM_IS_CONTACT_UNNAMED, !isNamedContact);
        // The count argument is stored under Already_selected_number unchanged.
        b.putInt(NEW_MESSAGE_PARAM_ALREADY_SELECTED_NUMBER, count);
        return b;
    }

    /**
     * Both counts are stored as passed. Nothing ties the unread count to the total, so for example
     * 2 unread out of 10 is written as Unread_number 2 and Conversation_number 10.
     */
    public static Bundle createBundleConversationListView(int unreadCount, int conversationCount) {
        Bundle b = new Bundle();
        b.putInt(CONVERSATION_LIST_PARAM_UNREAD_NUMBER, unreadCount);
        b.putInt(CONVERSATION_LIST_PARAM_CONVERSATION_NUMBER, conversationCount);
        return b;
    }

    /**
     * Wraps the single flag under the Is_blank key.
     */
    public static Bundle createBundleEditContacDetails(boolean isBlank) {
        Bundle b = new Bundle();
        b.putBoolean(EDIT_CONTACT_DETAILS_IS_BLANK, isBlank);
        return b;
    }

    /**
     * Same one-based shift as the other index factories: index 0 is stored as Index 1, next to
     * IsDynamic.
     */
    public static Bundle createBundleSelectTemplate(int index, boolean isDynamic) {
        Bundle b = new Bundle();
        b.putInt(TEMPLATES_INDEX, (index+1));
        b.putBoolean(TEMPLATES_IS_DYNAMIC, isDynamic);
        return b;
    }

    /**
     * The average is stored as a double without rounding. For example, count 4, dynamicCount 2 and
     * avgFields 1.5 produce Count 4, Count_with_dynamic 2 and Medium_dynamic 1.5. The caller
     * computes the average.
     */
    public static Bundle createBundleTemplatesView(int count, int dynamicCount, double avgFields) {
        Bundle b = new Bundle();
        b.putInt(TEMPLATES_COUNT, count);
        b.putInt(TEMPLATES_COUNT_WITH_DYNAMIC, dynamicCount);
        b.putDouble(TEMPLATES_MEDIUM_DYNAMIC, avgFields);
        return b;
    }

    /**
     * Stores the group's contact count under Contact_numbers, the same key name that the new
     * message contact tap uses.
     */
    public static Bundle createBundleGroupDetails(int contactNumber) {
        Bundle b = new Bundle();
        b.putInt(GROUP_DETAILS_VIEW_CONTACT_NUMBERS, contactNumber);
        return b;
    }

    /**
     * The line number is not shifted, unlike the index factories. The flag goes under
     * AlreadyActive, so a tap on the current line can be told apart from a real switch.
     */
    public static Bundle createBundleLineSwitching(int number, boolean isActive) {
        Bundle b = new Bundle();
        b.putInt(LINE_SWITCH_LINE_NUMBER, number);
        b.putBoolean(LINE_SWITCH_ALREADY_ACTIVE, isActive);
        return b;
    }

    /**
     * Stores the line count passed in, under LineCount.
     */
    public static Bundle createBundleLineSwitcherView(int linesCount) {
        Bundle b = new Bundle();
        b.putInt(LINE_SWITCH_LINE_COUNT, linesCount);
        return b;
    }

    /**
     * Only one key is ever present, picked by isGroup. For example, isGroup true with isNew false
     * yields just Is_newGroup=false, with no Is_newContact entry.
     */
    public static Bundle createBundleMissingContactTap(boolean isNew, boolean isGroup) {
        Bundle b = new Bundle();
        final String key = isGroup ? CONVERSATION_IS_NEW_GROUP : CONVERSATION_IS_NEW_CONTACT;
        b.putBoolean(key, isNew);
        return b;
    }

    /**
     * The keys here are inline literals rather than constants. The length is stored as text, so 42
     * becomes the string "42" under Text_in_Compose_Box.
     */
    public static Bundle createBundleTextLengthAndIsNewConversation(int len, boolean isNewConversation) {
        Bundle b = new Bundle();
        b.putBoolean("New_Conversation", isNewConversation);
        b.putString("Text_in_Compose_Box", String.valueOf(len));
        return b;
    }

    /**
     * Both language values are stored as passed, under inline literal keys, with no check on their
     * format.
     */
    public static Bundle createBundleTranslatorLanguageChanged(String previousLang, String currentLang) {
        Bundle b = new Bundle();
        b.putString("From_Language", previousLang);
        b.putString("To_Language", currentLang);
        return b;
    }

    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private AnalyticsHelper() { }
}
