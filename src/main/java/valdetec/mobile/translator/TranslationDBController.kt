/*
 * Keeps cached message translations and the available translation languages in the local database
 * through the generated query object. Each selected row becomes a TranslatedMessage or
 * TranslationLanguage through the private mapper functions passed to the select queries. Clearing
 * both tables, batch updates and replacing the language list each run inside one transaction. The
 * no-argument constructor takes its queries from DatabaseManager, while the primary constructor
 * lets a caller supply them.
 */
package valdetec.mobile.translator

import com.valdetec.db.MobileSDKDatabaseQueries
import valdetec.mobile.database.DatabaseManager

class TranslationDBController (private val dbQuery: MobileSDKDatabaseQueries) : TranslationDBControllerInterface {

    override fun clearDatabase(){
        // Both deletes share one transaction, so if either one throws, neither table is left half
        // cleared.
        dbQuery.transaction {
            dbQuery.deleteAllMessageTranslations()
            dbQuery.deleteAllTranslationLanguages()
        }
    }

    override fun clearLanguages(){
        dbQuery.deleteAllTranslationLanguages()
    }

    override fun getAllMessageTranslations(): List<TranslatedMessage> {
        return dbQuery.selectAllMessageTranslations(::mapMessageTranslations).executeAsList()
    }

    override fun getMessageTranslation(messageTranslationId : String, from : String, to: String) : TranslatedMessage? {
        // A row must match the id and both languages; executeAsOneOrNull gives null when nothing
        // matches and throws if more than one row does.
        return dbQuery.selectMessageTranslationByIdAndLanguages(messageTranslationId, from, to, ::mapMessageTranslations).executeAsOneOrNull()
    }

    /**
     * Parameters follow the query's column order, where to comes before from. Errors are never
     * stored, so retry and error always read back as null.
     */
    private fun mapMessageTranslations(
        messageTranslationId: String,
        originalText: String,
        to: String,
        from: String?,
        translatedText: String?,
        isLanguageAutoDetected: Boolean,
        isSuccessfullyTranslated: Boolean
    ): TranslatedMessage{
        return TranslatedMessage(id = messageTranslationId, originalText = originalText, to = to, from = from, translatedText = translatedText, isAutoDetectedLanguage = isLanguageAutoDetected, success = isSuccessfullyTranslated, retry = null, error = null)
    }

    override fun createMessageTranslations(messages: List<TranslatedMessage>) {
        for (translation in messages) {
            // A null success is stored as false, so a message saved with success = null reads back
            // with success = false.
            dbQuery.insertMessageTranslation(translation.id, translation.originalText, translation.to, translation.from, translation.translatedText, translation.isAutoDetectedLanguage, translation.success ?: false)
        }
    }

    override fun updateMessageTranslations(messages: List<TranslatedMessage>) {
        // The whole list runs in one transaction: if any update throws, the earlier updates in the
        // batch are rolled back too.
        dbQuery.transaction {
            messages.forEach { translation ->
                dbQuery.updateMessageTranslation(translation.originalText, translation.translatedText, translation.isAutoDetectedLanguage, translation.success ?: false, translation.from, translation.to, translation.id)
            }
        }
    }

    override fun getAutoDetectedLanguage(messageTranslationId: String): String? {
        val autoDetectedMessage = getAutoDetectedTranslation(messageTranslationId)
        // Returns null both when no auto-detected row exists and when that row has no from
        // language.
        return autoDetectedMessage?.from
    }

    override fun getAutoDetectedTranslation(messageTranslationId: String): TranslatedMessage? {
        return dbQuery.selectAutoDetectedMessageTranslation(messageTranslationId, ::mapMessageTranslations).executeAsOneOrNull()
    }

    override fun getAllTranslationLanguages(): List<TranslationLanguage> {
        return dbQuery.selectAllTranslationLanguages(::mapTranslationLanguages).executeAsList()
    }

    override fun setTranslationLanguages(
        languages: List<TranslationLanguage>
    ) {
        dbQuery.transaction {
            // Deleting first makes this a full replacement rather than a merge, so an empty list
            // leaves no languages stored.
            dbQuery.deleteAllTranslationLanguages()
            languages.forEach { language ->
                dbQuery.insertTranslationLanguage(language.code, language.label)
            }
        }
    }

    override fun getTranslationLanguageName(
        code: String
    ): String? {
        // Null when no stored language has this code.
        return dbQuery.selectTranslationLanguageByCode(code).executeAsOneOrNull()?.label
    }

    private fun mapTranslationLanguages(code: String, label: String): TranslationLanguage {
        return TranslationLanguage(code,label)
    }

    constructor():this(dbQuery = DatabaseManager.dbQuery)
}
