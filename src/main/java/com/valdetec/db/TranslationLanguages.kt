/*
 * Holds one translation language row: a code and its label.
 */
package com.valdetec.db

data class TranslationLanguages(
  val code: String,
  val label: String
) {
  override fun toString(): String = """
  |TranslationLanguages [
  |  code: $code
  |  label: $label
  |]
  """.trimMargin()
}
