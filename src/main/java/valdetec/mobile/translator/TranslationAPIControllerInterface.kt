/*
 * Contract for fetching supported languages and translating message lists, both as suspending
 * calls.
 */
package valdetec.mobile.translator

interface TranslationAPIControllerInterface {
    suspend fun getSupportedLanguagesFromServer(): TranslationGetLanguageResult
    suspend fun translateText(messages: List<MessageToTranslate>): TranslateTextAPIResult
}
