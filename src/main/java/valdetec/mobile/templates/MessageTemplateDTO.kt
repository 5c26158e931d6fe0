/*
 * Serializable wire form of a template. The JSON key "id" fills templateId, timestamps are plain
 * Long values, and a missing lastUpdated decodes as null.
 */
package valdetec.mobile.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageTemplateDTO(
    @SerialName("id") val templateId: Long,
    val name: String,
    val text: String,
    val dateCreated: Long,
    val lastUpdated: Long? = null
)
