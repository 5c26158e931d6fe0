/*
 * Holds one message template row, as returned by selectTemplatesByLine, with Long timestamps and a
 * lastUpdated that may be null.
 */
package com.valdetec.db

data class MessageTemplate(
  val templateId: Long,
  val name: String,
  val text: String,
  val dateCreated: Long,
  val lastUpdated: Long?,
  val line: String,
  val displayOrder: Int
) {
  /**
   * A null lastUpdated is printed as the text null.
   */
  override fun toString(): String = """
  |MessageTemplate [
  |  templateId: $templateId
  |  name: $name
  |  text: $text
  |  dateCreated: $dateCreated
  |  lastUpdated: $lastUpdated
  |  line: $line
  |  displayOrder: $displayOrder
  |]
  """.trimMargin()
}
