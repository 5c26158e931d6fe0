/*
 * Serializable response envelope holding languages in cargo, plus status code and success flag.
 */
package valdetec.mobile.translator

import kotlinx.serialization.Serializable

@Serializable
data class TranslationLanguageResponseDTO(
    val cargo: List<TranslationLanguage>,
    val code: Int,
    val success: Boolean,
)
