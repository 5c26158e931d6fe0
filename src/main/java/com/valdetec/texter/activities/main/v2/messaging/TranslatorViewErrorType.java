/*
 * Error kinds that the translation fragment adds to and removes from its listener.
 */
package com.valdetec.texter.activities.main.v2.messaging;

public enum TranslatorViewErrorType {
  TRANSLATION_FAILED, ENGLISH_TEXT_LENGTH_EXCEEDED, TRANSLATED_TEXT_LENGTH_EXCEEDED, MISSING_FIELD_INFORMATION, TRANSLATION_LANGUAGES_UNAVAILABLE
}
