/*
 * Shared string constants: a database file name, user-facing error messages, two custom field keys
 * with default values, and an English language code.
 */
package valdetec.mobile.utils

const val dbFileName = "com.valdetec.db"
const val errorSDKNotInitialized = "SDK not initialized"
const val errorNameIsEmpty = "Group name provided is empty"
const val errorGroupContactListIsEmpty = "Group contact list provided is empty"
const val errorTranslatedMessagesListIsEmpty = "Translated messages list is empty"
const val customField1Key = "custom1"
const val customField2Key = "custom2"
const val custom1DefaultValue = "Custom Field 1"
const val custom2DefaultValue = "Custom Field 2"
/**
 * These two messages separate an empty HTTP response text from a parse that yields nothing.
 */
const val errorHttpResponseIsEmpty = "HTTP Response text is empty."
const val errorHttpResponseParsingResultIsEmpty = "HTTP Response parsing result is empty."
const val englishLanguageCode = "en"
