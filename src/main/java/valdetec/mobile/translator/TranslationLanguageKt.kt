/*
 * Unwraps a language response DTO into its plain list of languages.
 */
@file:JvmName("TranslationLanguageKt")

package valdetec.mobile.translator

fun transformTranslationLanguage(response: TranslationLanguageResponseDTO): List<TranslationLanguage> {
    // Returns cargo as is, without checking code or success.
    return response.cargo
}
