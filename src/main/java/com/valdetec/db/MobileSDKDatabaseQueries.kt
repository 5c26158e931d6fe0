package com.valdetec.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Each select comes in two forms: one takes a mapper fed the columns in the order listed, the
 * other returns the row class. Queries run only when executed. Arguments are positional, and many
 * are same-typed Strings, so swapped arguments still compile.
 */
interface MobileSDKDatabaseQueries : Transacter {
  /**
   * fromLanguage and translatedText arrive as null for rows that stored none.
   */
  fun <T : Any> selectAllMessageTranslations(mapper: (
    messageTranslationId: String,
    originalText: String,
    toLanguage: String,
    fromLanguage: String?,
    translatedText: String?,
    isLanguageAutoDetected: Boolean,
    isSuccessfullyTranslated: Boolean
  ) -> T): Query<T>

  fun selectAllMessageTranslations(): Query<MessageTranslations>

  fun deleteAllMessageTranslations()

  /**
   * Insert the results of a translation into the table.
   */
  fun insertMessageTranslation(
    messageTranslationId: String,
    originalText: String,
    toLanguage: String,
    fromLanguage: String?,
    translatedText: String?,
    isLanguageAutoDetected: Boolean,
    isSuccessfullyTranslated: Boolean
  )

  /**
   * Update the results of a translation in the table.
   */
  fun updateMessageTranslation(
    originalText: String,
    translatedText: String?,
    isLanguageAutoDetected: Boolean,
    isSuccessfullyTranslated: Boolean,
    fromLanguage: String?,
    toLanguage: String,
    messageTranslationId: String
  )

  /**
   * Retrieve cached translation.
   */
  fun <T : Any> selectMessageTranslationByIdAndLanguages(
    messageTranslationId: String,
    fromLanguage: String?,
    toLanguage: String,
    mapper: (
        messageTranslationId: String,
        originalText: String,
        toLanguage: String,
        fromLanguage: String?,
        translatedText: String?,
        isLanguageAutoDetected: Boolean,
        isSuccessfullyTranslated: Boolean
    ) -> T
  ): Query<T>

  /**
   * Retrieve cached translation.
   */
  fun selectMessageTranslationByIdAndLanguages(
    messageTranslationId: String,
    fromLanguage: String?,
    toLanguage: String
  ): Query<MessageTranslations>

  /**
   * Get the auto detected message translations for a message.
   */
  fun <T : Any> selectAutoDetectedMessageTranslation(messageTranslationId: String,
      mapper: (
    messageTranslationId: String,
    originalText: String,
    toLanguage: String,
    fromLanguage: String?,
    translatedText: String?,
    isLanguageAutoDetected: Boolean,
    isSuccessfullyTranslated: Boolean
  ) -> T): Query<T>

  /**
   * Get the auto detected message translations for a message.
   */
  fun selectAutoDetectedMessageTranslation(messageTranslationId: String):
      Query<MessageTranslations>

  /**
   * The mapper receives code, then label, both non-null.
   */
  fun <T : Any> selectAllTranslationLanguages(mapper: (
    code: String,
    label: String
  ) -> T): Query<T>

  fun selectAllTranslationLanguages(): Query<TranslationLanguages>

  /**
   * Insert translation language into the table.
   */
  fun insertTranslationLanguage(code: String, label: String)

  /**
   * Update translation language's label.
   */
  fun updateTranslationLanguage(label: String, code: String)

  /**
   * Select a translation language by its code.
   */
  fun <T : Any> selectTranslationLanguageByCode(
    code: String,
    mapper: (
      code: String,
      label: String
    ) -> T
  ): Query<T>

  /**
   * Select a translation language by its code.
   */
  fun selectTranslationLanguageByCode(code: String): Query<TranslationLanguages>

  fun deleteAllTranslationLanguages()

  /**
   * The mapper's first argument becomes customFieldCustomizationId in the row class.
   */
  fun <T : Any> selectAllCustomFieldsCustomizations(mapper: (
    customFieldsCustomizationId: Int,
    fieldName: String,
    customName: String,
    required: Boolean
  ) -> T): Query<T>

  fun selectAllCustomFieldsCustomizations(): Query<CustomFieldsCustomizationsTable>

  /**
   * Yields Int values instead of rows.
   */
  fun selectLastUpdatedCustomFieldsCustomizations(): Query<Int>

  /**
   * The id is nullable here, although the row class holds a non-null Int.
   */
  fun insertCustomFieldsCustomizations(
    customFieldCustomizationId: Int?,
    fieldName: String,
    customName: String,
    required: Boolean
  )

  fun deleteAllCustomFieldsCustomizations()

  /**
   * Insert or replace templates into the table.
   */
  fun replaceTemplates(
    templateId: Long?,
    name: String,
    text: String,
    dateCreated: Long,
    lastUpdated: Long?,
    line: String,
    displayOrder: Int
  )

  /**
   * Update template data.
   */
  fun updateTemplate(
    name: String,
    text: String,
    dateCreated: Long,
    lastUpdated: Long?,
    displayOrder: Int,
    templateId: Long
  )

  fun deleteTemplateById(templateId: Long)

  /**
   * Get all templates by line.
   */
  fun <T : Any> selectTemplatesByLine(line: String, mapper: (
    templateId: Long,
    name: String,
    text: String,
    dateCreated: Long,
    lastUpdated: Long?,
    line: String,
    displayOrder: Int
  ) -> T): Query<T>

  /**
   * Get all templates by line.
   */
  fun selectTemplatesByLine(line: String): Query<MessageTemplate>
}
