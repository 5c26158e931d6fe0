/*
 * Declares the storage operations for cached message translations and the list of translation
 * languages, so callers can depend on this contract rather than on a concrete store.
 * TranslationDBController implements it over the generated database queries.
 */
package valdetec.mobile.translator

interface TranslationDBControllerInterface {
    fun clearDatabase()
    fun clearLanguages()
    fun getAllMessageTranslations(): List<TranslatedMessage>
    fun getMessageTranslation(messageTranslationId : String, from : String, to: String) : TranslatedMessage?
    fun createMessageTranslations(messages: List<TranslatedMessage>)
    fun updateMessageTranslations(messages: List<TranslatedMessage>)
    fun getAutoDetectedLanguage(messageTranslationId: String): String?
    fun getAutoDetectedTranslation(messageTranslationId: String): TranslatedMessage?
    fun getAllTranslationLanguages(): List<TranslationLanguage>
    fun setTranslationLanguages(languages: List<TranslationLanguage>)
    fun getTranslationLanguageName(code: String): String?

}
