/*
 * Holds a fetched language list and an error, each of which may be null.
 */
package valdetec.mobile.translator

data class TranslationGetLanguageResult(
    val list: List<TranslationLanguage>?,
    val error: Error?
)
