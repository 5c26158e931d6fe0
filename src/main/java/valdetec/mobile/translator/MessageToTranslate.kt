/*
 * Serializable text to translate, where the mutable to and from fields default to empty strings.
 */
package valdetec.mobile.translator

import kotlinx.serialization.Serializable

@Serializable
data class MessageToTranslate(
    val id: String,
    val originalText: String,
    var to: String = "",
    var from: String = ""
)
