/*
 * Holds one cached translation row, as returned by the translation selects; fromLanguage and
 * translatedText may be null, and two flags record auto-detection and success.
 */
package com.valdetec.db

data class MessageTranslations(
  val messageTranslationId: String,
  val originalText: String,
  val toLanguage: String,
  val fromLanguage: String?,
  val translatedText: String?,
  val isLanguageAutoDetected: Boolean,
  val isSuccessfullyTranslated: Boolean
) {
  /**
   * Prints originalText and translatedText in full, and any null field as the text null.
   */
  override fun toString(): String = """
  |MessageTranslations [
  |  messageTranslationId: $messageTranslationId
  |  originalText: $originalText
  |  toLanguage: $toLanguage
  |  fromLanguage: $fromLanguage
  |  translatedText: $translatedText
  |  isLanguageAutoDetected: $isLanguageAutoDetected
  |  isSuccessfullyTranslated: $isSuccessfullyTranslated
  |]
  """.trimMargin()
}
