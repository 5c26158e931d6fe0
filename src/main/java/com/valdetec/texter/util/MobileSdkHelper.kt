/*
 * Bridges the app's session and contact data to the mobile SDK, and keeps SDK-related state in
 * top-level variables shared across the process. Login reads the stored session and passes its
 * credentials to SDKManager. When the SDK throws IllegalStateException, setActiveLine and
 * setAuthToken fall back to a full login and set a flag, so that login writes a note to
 * Crashlytics. updateCustomFieldData must run before the custom field variables are read, and
 * clear resets the flags and the per-field entries.
 */
package com.valdetec.texter.util

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valdetec.texter.dto.Contact
import com.valdetec.util.StringUtil
import valdetec.mobile.SDKManager
import valdetec.mobile.configurator.AuthType
import valdetec.mobile.conversation.ConversationValidator
import valdetec.mobile.customFieldCustomization.CustomFieldCustomization
import valdetec.mobile.customFieldCustomization.CustomFieldsController
import valdetec.mobile.contact.Contact as SDKContact

var customField1Customization: CustomFieldCustomization? = null
var customField2Customization: CustomFieldCustomization? = null
var customFieldCustomizationsExist = false
/**
 * Set by the fallback paths below and reset by clear.
 */
var userLoggedInWhileSettingLineOrToken = false
var customFieldCustomizationList: List<CustomFieldCustomization> = emptyList()
var crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

fun loginUserOnMobileSDK(context: Context) {
    if (userLoggedInWhileSettingLineOrToken) {
        crashlytics.log("User got logged in while setting active line or auth token")
    }
    val sessionSaver = SessionSaver.getInstance(context)
    val baseUrl = sessionSaver.apiBaseUrl
    val userId = sessionSaver.userId
    val activeLine = sessionSaver.activeLine
    val orgCustomerId = sessionSaver.orgCustomerId
    val authType: AuthType
    val authToken: String
    // Without a session key, fall back to the stored auth0 token without its "Bearer " prefix
    if (StringUtil.isNullOrEmpty(sessionSaver.sessionKey)) {
        authType = AuthType.AUTH_TOKEN
        authToken = sessionSaver.auth0Token.removePrefix("Bearer ")
    } else {
        authType = AuthType.SESSION_KEY
        authToken = sessionSaver.sessionKey
    }

    SDKManager.userLogin(userId, orgCustomerId, activeLine, authType, authToken, baseUrl)
}

fun setActiveLine(context: Context) {
    val sessionSaver = SessionSaver.getInstance(context)
    try {
        val activeLine = sessionSaver.activeLine
        SDKManager.setActiveLine(activeLine)
    } catch (e: IllegalStateException) {
        crashlytics.log("Failed to set active line on SDK: ${e.message}")
        crashlytics.recordException(e)
        userLoggedInWhileSettingLineOrToken = true
        // The full login passes the session's active line to the SDK, so no separate retry of
        // setActiveLine follows.
        loginUserOnMobileSDK(context)
    }
}

@Throws(Exception::class)
fun setAuthToken(token: String, context: Context) {
    try {
        SDKManager.setAuthToken(token)
    } catch (e: IllegalStateException) {
        crashlytics.log("Failed to set auth token on SDK: ${e.message}")
        crashlytics.recordException(e)
        userLoggedInWhileSettingLineOrToken = true
        // The fallback login takes its token from the session, not from the token argument.
        loginUserOnMobileSDK(context)
    }
}

private fun getCustomFieldCustomizations(): List<CustomFieldCustomization> {
    val customFieldsController = CustomFieldsController()
    return customFieldsController.getCustomFieldsCustomizations()
}

/**
 * Any non-empty list sets the exists flag, and entries named custom1 or custom2 fill the matching
 * variable. If a name appears twice, the later entry wins. An empty list leaves the flag and both
 * variables as they were.
 */
fun updateCustomFieldData() {
    customFieldCustomizationList = getCustomFieldCustomizations()
    for (customFieldsCustomization: CustomFieldCustomization in customFieldCustomizationList){
        customFieldCustomizationsExist = true
        if(customFieldsCustomization.fieldName == "custom1"){
            customField1Customization = customFieldsCustomization
        }else if(customFieldsCustomization.fieldName == "custom2"){
            customField2Customization = customFieldsCustomization
        }
    }
}

fun canSendMessageToUnsavedContacts(): Boolean {
    return ConversationValidator().canMessageUnsavedContacts()
}

fun canSendMessage(contacts: List<Contact>): Boolean {
    val sdkContacts = getSDKContacts(contacts)
    return ConversationValidator().canSendMessage(sdkContacts)
}

/**
 * Copies only the id, first name, mobile number and the two custom fields, which is the data the
 * validator receives, and keeps the input order.
 */
private fun getSDKContacts(contacts: List<Contact>): List<SDKContact> {
    val sdkContacts: MutableList<SDKContact> = ArrayList()
    for (contact in contacts) {
        val sdkContact = SDKContact(
            contact._id,
            contact.firstName,
            contact.mobileNumber
        )
        sdkContact.custom1 = contact.custom1
        sdkContact.custom2 = contact.custom2
        sdkContacts.add(sdkContact)
    }
    return sdkContacts
}

fun customFieldCustomizationsExist(): Boolean = customFieldCustomizationsExist

/**
 * The cached customization list is left as it is, and updateCustomFieldData replaces it on its
 * next call.
 */
fun clear() {
    customField1Customization = null
    customField2Customization = null
    customFieldCustomizationsExist = false
    userLoggedInWhileSettingLineOrToken = false
}
