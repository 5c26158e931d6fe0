/*
 * Holds one text's translation and its result, with nullable success, retry and error fields.
 */
package valdetec.mobile.translator

import kotlinx.serialization.Serializable

/**
 * Serializable; isAutoDetectedLanguage has a default, so decoding accepts input without it.
 */
@Serializable
data class TranslatedMessage(
    val id: String,
    val originalText: String,
    val to: String,
    val from: String?,
    val translatedText: String?,
    var isAutoDetectedLanguage:Boolean = false,
    val success: Boolean?,
    val retry: Boolean?,
    val error: String?
)
