/*
 * Generated SQLDelight query layer that maps four tables (custom field customizations, message
 * templates, message translations and translation languages) to Kotlin row types through
 * positional cursor reads. Each select builds a Query object that registers in one of the
 * copy-on-write listener lists below, and each write runs a statement and then calls notifyQueries
 * with the lists its table feeds, so listening queries re-run. Parameterless selects use the
 * library's Query with fixed SQL, while selects with arguments use private inner Query subclasses
 * that bind their arguments each time they execute. Booleans are stored as 1 or 0 and read back by
 * comparing with 1.
 */
package com.valdetec.db.MobileSDK

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.valdetec.db.CustomFieldsCustomizationsTable
import com.valdetec.db.MessageTemplate
import com.valdetec.db.MessageTranslations
import com.valdetec.db.MobileSDKDatabaseQueries
import com.valdetec.db.TranslationLanguages

/**
 * The database reference is used only to reach the listener lists when notifying; the driver runs
 * every statement and cursor query.
 */
internal class MobileSDKDatabaseQueriesImpl(
  private val database: MobileSDKDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), MobileSDKDatabaseQueries {
  /**
   * Each list holds the live Query objects created by one select; a write passes the lists for its
   * table to notifyQueries, which tells those queries' listeners to re-query. Copy-on-write lets
   * listeners be added or removed while a notification is iterating the list.
   */
  internal val selectAllCustomFieldsCustomizations: MutableList<Query<*>> =
      copyOnWriteList()

  internal val selectLastUpdatedCustomFieldsCustomizations: MutableList<Query<*>> =
      copyOnWriteList()

  internal val selectTemplatesByLine: MutableList<Query<*>> = copyOnWriteList()

  internal val selectAllMessageTranslations: MutableList<Query<*>> =
      copyOnWriteList()

  internal val selectMessageTranslationByIdAndLanguages: MutableList<Query<*>> =
      copyOnWriteList()

  internal val selectAutoDetectedMessageTranslation: MutableList<Query<*>> =
      copyOnWriteList()

  internal val selectAllTranslationLanguages: MutableList<Query<*>> =
      copyOnWriteList()

  internal val selectTranslationLanguageByCode: MutableList<Query<*>> =
      copyOnWriteList()

  /**
   * Columns are read by position from SELECT *, so the mapper depends on the table's declared
   * column order; reordering columns would silently shift fields. A NULL in any column makes the
   * !! throw, and the stored integer for required becomes true only when it equals exactly 1.
   */
  override fun <T : Any> selectAllCustomFieldsCustomizations(mapper: (
    customFieldCustomizationId: Int,
    fieldName: String,
    customName: String,
    required: Boolean
  ) -> T): Query<T> = Query(282812168, selectAllCustomFieldsCustomizations, driver,
      "MobileSDKDatabase.sq", "selectAllCustomFieldsCustomizations", """
  |SELECT * FROM CustomFieldsCustomizationsTable
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!.toInt(),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!! == 1L
    )
  })

  /**
   * Passes the row type's constructor as the mapper, so the typed overload is the only place that
   * reads columns.
   */
  override fun selectAllCustomFieldsCustomizations(): Query<CustomFieldsCustomizationsTable> =
      selectAllCustomFieldsCustomizations { customFieldCustomizationId, fieldName, customName, required ->
    CustomFieldsCustomizationsTable(
      customFieldCustomizationId,
      fieldName,
      customName,
      required
    )
  }

  /**
   * Returns the single highest id: with ids 3, 7 and 5 the DESC order puts 7 first and LIMIT 1
   * yields 7. An empty table yields no row, so executeAsOneOrNull returns null rather than a
   * value. The result is the largest id, not a timestamp.
   */
  override fun selectLastUpdatedCustomFieldsCustomizations(): Query<Int> =
      Query(1412834476, selectLastUpdatedCustomFieldsCustomizations, driver,
      "MobileSDKDatabase.sq", "selectLastUpdatedCustomFieldsCustomizations",
      """
  |SELECT customFieldCustomizationId FROM CustomFieldsCustomizationsTable
  |ORDER BY customFieldCustomizationId DESC
  |LIMIT 1
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!.toInt()
  }

  /**
   * Unlike the parameterless selects, this returns an inner Query subclass that holds line so the
   * value is re-bound on every execution, including re-runs after a template write. lastUpdated is
   * the only column read without !!, so a NULL there maps to null.
   */
  override fun <T : Any> selectTemplatesByLine(line: String, mapper: (
    templateId: Long,
    name: String,
    text: String,
    dateCreated: Long,
    lastUpdated: Long?,
    line: String,
    displayOrder: Int
  ) -> T): Query<T> = SelectTemplatesByLineQuery(line) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!.toInt()
    )
  }

  /**
   * The row's own line column is named line_ in the lambda so it does not shadow the method's line
   * parameter.
   */
  override fun selectTemplatesByLine(line: String): Query<MessageTemplate> =
      selectTemplatesByLine(line) { templateId, name, text, dateCreated, lastUpdated, line_,
      displayOrder ->
    MessageTemplate(
      templateId,
      name,
      text,
      dateCreated,
      lastUpdated,
      line_,
      displayOrder
    )
  }

  /**
   * fromLanguage and translatedText may be NULL and are passed through as null; the other five
   * columns must be non-null or the !! throws.
   */
  override fun <T : Any> selectAllMessageTranslations(mapper: (
    messageTranslationId: String,
    originalText: String,
    toLanguage: String,
    fromLanguage: String?,
    translatedText: String?,
    isLanguageAutoDetected: Boolean,
    isSuccessfullyTranslated: Boolean
  ) -> T): Query<T> = Query(-40269973, selectAllMessageTranslations, driver,
      "MobileSDKDatabase.sq", "selectAllMessageTranslations", """
  |SELECT * FROM MessageTranslations
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!! == 1L,
      cursor.getLong(6)!! == 1L
    )
  })

  override fun selectAllMessageTranslations(): Query<MessageTranslations> =
      selectAllMessageTranslations { messageTranslationId, originalText, toLanguage, fromLanguage,
      translatedText, isLanguageAutoDetected, isSuccessfullyTranslated ->
    MessageTranslations(
      messageTranslationId,
      originalText,
      toLanguage,
      fromLanguage,
      translatedText,
      isLanguageAutoDetected,
      isSuccessfullyTranslated
    )
  }

  /**
   * fromLanguage is nullable, and the inner query changes its SQL to match a NULL stored value;
   * see SelectMessageTranslationByIdAndLanguagesQuery.
   */
  override fun <T : Any> selectMessageTranslationByIdAndLanguages(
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
  ): Query<T> = SelectMessageTranslationByIdAndLanguagesQuery(messageTranslationId, fromLanguage,
      toLanguage) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!! == 1L,
      cursor.getLong(6)!! == 1L
    )
  }

  override
      fun selectMessageTranslationByIdAndLanguages(
    messageTranslationId: String,
    fromLanguage: String?,
    toLanguage: String
  ): Query<MessageTranslations> =
      selectMessageTranslationByIdAndLanguages(messageTranslationId, fromLanguage, toLanguage) { messageTranslationId_, originalText, toLanguage_, fromLanguage_, translatedText,
      isLanguageAutoDetected, isSuccessfullyTranslated ->
    MessageTranslations(
      messageTranslationId_,
      originalText,
      toLanguage_,
      fromLanguage_,
      translatedText,
      isLanguageAutoDetected,
      isSuccessfullyTranslated
    )
  }

  /**
   * Selects only rows flagged as auto-detected for the given id, mapped with the same seven-column
   * layout as the other translation selects.
   */
  override fun <T : Any> selectAutoDetectedMessageTranslation(messageTranslationId: String,
      mapper: (
    messageTranslationId: String,
    originalText: String,
    toLanguage: String,
    fromLanguage: String?,
    translatedText: String?,
    isLanguageAutoDetected: Boolean,
    isSuccessfullyTranslated: Boolean
  ) -> T): Query<T> = SelectAutoDetectedMessageTranslationQuery(messageTranslationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!! == 1L,
      cursor.getLong(6)!! == 1L
    )
  }

  override
      fun selectAutoDetectedMessageTranslation(messageTranslationId: String): Query<MessageTranslations> =
      selectAutoDetectedMessageTranslation(messageTranslationId) { messageTranslationId_, originalText, toLanguage, fromLanguage, translatedText, isLanguageAutoDetected, isSuccessfullyTranslated ->
        MessageTranslations(
          messageTranslationId_,
          originalText,
          toLanguage,
          fromLanguage,
          translatedText,
          isLanguageAutoDetected,
          isSuccessfullyTranslated
        )
      }

  /**
   * Both columns are read with !!, so a NULL code or label throws while mapping.
   */
  override fun <T : Any> selectAllTranslationLanguages(mapper: (code: String, label: String) -> T):
      Query<T> = Query(1775900360, selectAllTranslationLanguages, driver,
      "MobileSDKDatabase.sq", "selectAllTranslationLanguages", """
  |SELECT * FROM TranslationLanguages
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  })

  override fun selectAllTranslationLanguages(): Query<TranslationLanguages> =
      selectAllTranslationLanguages { code, label ->
    TranslationLanguages(
      code,
      label
    )
  }

  /**
   * Returns at most one language because the inner query ends with LIMIT 1.
   */
  override fun <T : Any> selectTranslationLanguageByCode(code: String, mapper: (code: String,
      label: String) -> T): Query<T> = SelectTranslationLanguageByCodeQuery(code) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  override fun selectTranslationLanguageByCode(code: String): Query<TranslationLanguages> =
      selectTranslationLanguageByCode(code) { code_, label ->
    TranslationLanguages(
      code_,
      label
    )
  }

  /**
   * A null id binds SQL NULL, and required is stored as 1 or 0. Both custom field select lists are
   * notified, since the last-updated query reads the same table.
   */
  override fun insertCustomFieldsCustomizations(customFieldCustomizationId: Int?, fieldName: String,
      customName: String, required: Boolean) {
    // The trailing 4 is the number of bound parameters and must match the ? placeholders in the
    // SQL.
    driver.execute(1618671210, """
        |INSERT INTO CustomFieldsCustomizationsTable(customFieldCustomizationId, fieldName, customName, required)
        |VALUES(?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(1, customFieldCustomizationId?.toLong())
          bindString(2, fieldName)
          bindString(3, customName)
          bindLong(4, if (required) 1L else 0L)
        }
    notifyQueries(1618671210, { database.mobileSDKDatabaseQueries.selectAllCustomFieldsCustomizations +
        database.mobileSDKDatabaseQueries.selectLastUpdatedCustomFieldsCustomizations })
  }

  /**
   * Clears the table with no bound parameters; afterwards
   * selectLastUpdatedCustomFieldsCustomizations returns no row.
   */
  override fun deleteAllCustomFieldsCustomizations() {
    driver.execute(1669292217, """DELETE FROM CustomFieldsCustomizationsTable""", 0)
    notifyQueries(1669292217, { database.mobileSDKDatabaseQueries.selectAllCustomFieldsCustomizations +
        database.mobileSDKDatabaseQueries.selectLastUpdatedCustomFieldsCustomizations })
  }

  /**
   * Deleting an id that does not exist changes zero rows, but the template listeners are still
   * notified.
   */
  override fun deleteTemplateById(templateId: Long) {
    driver.execute(512875166, """
        |DELETE FROM MessageTemplate
        |WHERE templateId = ?
        """.trimMargin(), 1) {
          bindLong(1, templateId)
        }
    notifyQueries(512875166, { database.mobileSDKDatabaseQueries.selectTemplatesByLine })
  }

  /**
   * REPLACE INTO makes SQLite delete any row that conflicts on a unique key before inserting this
   * one, so the call inserts or fully overwrites. Nullable templateId and lastUpdated bind SQL
   * NULL when null.
   */
  override fun replaceTemplates(
    templateId: Long?,
    name: String,
    text: String,
    dateCreated: Long,
    lastUpdated: Long?,
    line: String,
    displayOrder: Int
  ) {
    // Seven placeholders, bound in the same order as the column list.
    driver.execute(-1080450420, """
        |REPLACE INTO MessageTemplate(templateId, name, text, dateCreated, lastUpdated, line, displayOrder)
        |VALUES(?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindLong(1, templateId)
          bindString(2, name)
          bindString(3, text)
          bindLong(4, dateCreated)
          bindLong(5, lastUpdated)
          bindString(6, line)
          bindLong(7, displayOrder.toLong())
        }
    notifyQueries(-1080450420, { database.mobileSDKDatabaseQueries.selectTemplatesByLine })
  }

  /**
   * Binding order follows the SQL, not the parameter list in spirit: templateId is bound last
   * because it fills the WHERE clause. line is not set here, so moving a template to another line
   * goes through replaceTemplates instead.
   */
  override fun updateTemplate(
    name: String,
    text: String,
    dateCreated: Long,
    lastUpdated: Long?,
    displayOrder: Int,
    templateId: Long
  ) {
    driver.execute(-631900726, """
        |UPDATE MessageTemplate
        |SET name = ?, text = ?, dateCreated = ?, lastUpdated = ?, displayOrder = ?
        |WHERE templateId = ?
        """.trimMargin(), 6) {
          bindString(1, name)
          bindString(2, text)
          bindLong(3, dateCreated)
          bindLong(4, lastUpdated)
          bindLong(5, displayOrder.toLong())
          bindLong(6, templateId)
        }
    notifyQueries(-631900726, { database.mobileSDKDatabaseQueries.selectTemplatesByLine })
  }

  /**
   * All three translation select lists are notified because each reads MessageTranslations.
   */
  override fun deleteAllMessageTranslations() {
    driver.execute(1150065370, """DELETE FROM MessageTranslations""", 0)
    notifyQueries(1150065370, { database.mobileSDKDatabaseQueries.selectAllMessageTranslations +
        database.mobileSDKDatabaseQueries.selectMessageTranslationByIdAndLanguages +
        database.mobileSDKDatabaseQueries.selectAutoDetectedMessageTranslation })
  }

  /**
   * A plain INSERT, so a row that breaks a uniqueness rule in the table makes the driver call
   * fail, and notifyQueries is then never reached.
   */
  override fun insertMessageTranslation(
    messageTranslationId: String,
    originalText: String,
    toLanguage: String,
    fromLanguage: String?,
    translatedText: String?,
    isLanguageAutoDetected: Boolean,
    isSuccessfullyTranslated: Boolean
  ) {
    driver.execute(-1699490966, """
        |INSERT INTO MessageTranslations(messageTranslationId, originalText, toLanguage, fromLanguage, translatedText, isLanguageAutoDetected, isSuccessfullyTranslated)
        |VALUES(?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(1, messageTranslationId)
          bindString(2, originalText)
          bindString(3, toLanguage)
          bindString(4, fromLanguage)
          bindString(5, translatedText)
          bindLong(6, if (isLanguageAutoDetected) 1L else 0L)
          bindLong(7, if (isSuccessfullyTranslated) 1L else 0L)
        }
    notifyQueries(-1699490966, { database.mobileSDKDatabaseQueries.selectAllMessageTranslations +
        database.mobileSDKDatabaseQueries.selectMessageTranslationByIdAndLanguages +
        database.mobileSDKDatabaseQueries.selectAutoDetectedMessageTranslation })
  }

  /**
   * Rows are matched only by messageTranslationId, so fromLanguage and toLanguage are overwritten
   * too; an id with no row changes nothing. The two flags are stored as 1 or 0 so the
   * auto-detected query's isLanguageAutoDetected = 1 filter sees them.
   */
  override fun updateMessageTranslation(
    originalText: String,
    translatedText: String?,
    isLanguageAutoDetected: Boolean,
    isSuccessfullyTranslated: Boolean,
    fromLanguage: String?,
    toLanguage: String,
    messageTranslationId: String
  ) {
    driver.execute(-1388845702, """
        |UPDATE MessageTranslations
        |SET originalText = ?, translatedText = ?, isLanguageAutoDetected = ?, isSuccessfullyTranslated = ?, fromLanguage = ?, toLanguage = ?
        |WHERE messageTranslationId = ?
        """.trimMargin(), 7) {
          bindString(1, originalText)
          bindString(2, translatedText)
          bindLong(3, if (isLanguageAutoDetected) 1L else 0L)
          bindLong(4, if (isSuccessfullyTranslated) 1L else 0L)
          bindString(5, fromLanguage)
          bindString(6, toLanguage)
          bindString(7, messageTranslationId)
        }
    notifyQueries(-1388845702, { database.mobileSDKDatabaseQueries.selectAllMessageTranslations +
        database.mobileSDKDatabaseQueries.selectMessageTranslationByIdAndLanguages +
        database.mobileSDKDatabaseQueries.selectAutoDetectedMessageTranslation })
  }

  /**
   * Notifies both language select lists so by-code lookups also re-query after the table is
   * emptied.
   */
  override fun deleteAllTranslationLanguages() {
    driver.execute(21590329, """DELETE FROM TranslationLanguages""", 0)
    notifyQueries(21590329, { database.mobileSDKDatabaseQueries.selectAllTranslationLanguages +
        database.mobileSDKDatabaseQueries.selectTranslationLanguageByCode })
  }

  /**
   * Both the list query and by-code query are notified after the insert.
   */
  override fun insertTranslationLanguage(code: String, label: String) {
    driver.execute(1446796777, """
        |INSERT INTO TranslationLanguages(code, label)
        |VALUES(?, ?)
        """.trimMargin(), 2) {
          bindString(1, code)
          bindString(2, label)
        }
    notifyQueries(1446796777, { database.mobileSDKDatabaseQueries.selectAllTranslationLanguages +
        database.mobileSDKDatabaseQueries.selectTranslationLanguageByCode })
  }

  /**
   * Only label changes; code is the row key in the WHERE clause, so a code with no row updates
   * nothing.
   */
  override fun updateTranslationLanguage(label: String, code: String) {
    driver.execute(-1808101927, """
        |UPDATE TranslationLanguages
        |SET label = ?
        |WHERE code = ?
        """.trimMargin(), 2) {
          bindString(1, label)
          bindString(2, code)
        }
    notifyQueries(-1808101927, { database.mobileSDKDatabaseQueries.selectAllTranslationLanguages +
        database.mobileSDKDatabaseQueries.selectTranslationLanguageByCode })
  }

  /**
   * Holds the bound line value and registers in selectTemplatesByLine through the superclass, so
   * template writes reach it. execute runs on every executeAs call and on each re-query after a
   * notification; rows come back sorted by displayOrder ascending.
   */
  private inner class SelectTemplatesByLineQuery<out T : Any>(
    public val line: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectTemplatesByLine, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(-851689055, """
    |SELECT * FROM MessageTemplate
    |WHERE line = ?
    |ORDER BY displayOrder
    """.trimMargin(), 1) {
      bindString(1, line)
    }

    override fun toString(): String = "MobileSDKDatabase.sq:selectTemplatesByLine"
  }

  /**
   * The SQL text depends on fromLanguage: with fromLanguage null it reads fromLanguage IS ?, so
   * the bound NULL matches stored NULLs, while = ? against NULL would match no row at all. With
   * fromLanguage "en" it reads fromLanguage = ? and binds "en".
   */
  private inner class SelectMessageTranslationByIdAndLanguagesQuery<out T : Any>(
    public val messageTranslationId: String,
    public val fromLanguage: String?,
    public val toLanguage: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectMessageTranslationByIdAndLanguages, mapper) {
    /**
     * The identifier is null because this query has two possible SQL texts, so no single
     * identifier can stand for a cached prepared statement; the driver prepares the statement
     * afresh each time.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT * FROM MessageTranslations
    |WHERE messageTranslationId = ? AND fromLanguage ${ if (fromLanguage == null) "IS" else "=" } ? AND toLanguage = ?
    |LIMIT 1
    """.trimMargin(), 3) {
      bindString(1, messageTranslationId)
      bindString(2, fromLanguage)
      bindString(3, toLanguage)
    }

    override fun toString(): String =
        "MobileSDKDatabase.sq:selectMessageTranslationByIdAndLanguages"
  }

  /**
   * Registers in selectAutoDetectedMessageTranslation; the = 1 filter matches rows whose flag was
   * bound as 1L by the insert or update methods.
   */
  private inner class SelectAutoDetectedMessageTranslationQuery<out T : Any>(
    public val messageTranslationId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectAutoDetectedMessageTranslation, mapper) {
    /**
     * LIMIT 1 keeps the result to one row, so executeAsOne stays usable even if several rows
     * shared the id.
     */
    override fun execute(): SqlCursor = driver.executeQuery(1236726174, """
    |SELECT * FROM MessageTranslations
    |WHERE isLanguageAutoDetected = 1 AND messageTranslationId = ?
    |LIMIT 1
    """.trimMargin(), 1) {
      bindString(1, messageTranslationId)
    }

    override fun toString(): String = "MobileSDKDatabase.sq:selectAutoDetectedMessageTranslation"
  }

  /**
   * Looks up one language by its code, re-binding code on each execution; LIMIT 1 caps the result
   * at one row.
   */
  private inner class SelectTranslationLanguageByCodeQuery<out T : Any>(
    public val code: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectTranslationLanguageByCode, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(1204695370, """
    |SELECT * FROM TranslationLanguages
    |WHERE code = ?
    |LIMIT 1
    """.trimMargin(), 1) {
      bindString(1, code)
    }

    override fun toString(): String = "MobileSDKDatabase.sq:selectTranslationLanguageByCode"
  }
}
