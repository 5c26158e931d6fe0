/*
 * Serializable language entry pairing a code with its display label.
 */
package valdetec.mobile.translator

import kotlinx.serialization.Serializable

@Serializable
data class TranslationLanguage(
    val code: String,
    val label: String,
)
