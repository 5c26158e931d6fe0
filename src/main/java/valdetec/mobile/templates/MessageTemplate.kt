/*
 * Message template model with kotlinx-datetime Instant timestamps, plus line and displayOrder
 * fields.
 */
package valdetec.mobile.templates

import kotlinx.datetime.Instant

data class MessageTemplate(
    val templateId: Long,
    val name: String,
    val text: String,
    val dateCreated: Instant,
    val lastUpdated: Instant?,
    val line: String,
    val displayOrder: Int,
)
