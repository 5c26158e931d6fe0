/*
 * Holds one custom-field customization row, as returned by selectAllCustomFieldsCustomizations: a
 * field name, a custom name and a required flag.
 */
package com.valdetec.db

data class CustomFieldsCustomizationsTable(
  val customFieldCustomizationId: Int,
  val fieldName: String,
  val customName: String,
  val required: Boolean
) {
  /**
   * trimMargin strips everything up to each leading pipe, so every property prints on its own
   * indented line.
   */
  override fun toString(): String = """
  |CustomFieldsCustomizationsTable [
  |  customFieldCustomizationId: $customFieldCustomizationId
  |  fieldName: $fieldName
  |  customName: $customName
  |  required: $required
  |]
  """.trimMargin()
}
