/*
 * Wraps a list of messages in one object that kotlinx.serialization can encode and decode.
 */
package valdetec.mobile.translator

import kotlinx.serialization.Serializable

@Serializable
data class MessageToTranslateDTO(
    val messages: List<MessageToTranslate>
)
