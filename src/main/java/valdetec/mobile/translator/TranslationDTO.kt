/*
 * Serializable payload with a nullable autodetectFromId and a nullable list of translated
 * messages.
 */
package valdetec.mobile.translator

import kotlinx.serialization.Serializable

@Serializable
data class TranslationDTO(
    val autodetectFromId: String?,
    val messages: List<TranslatedMessage>?
)
