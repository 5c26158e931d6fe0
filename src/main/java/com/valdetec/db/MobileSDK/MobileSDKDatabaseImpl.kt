/*
 * Defines the SQLDelight database implementation: it hands the generated queries object the shared
 * driver and describes the schema at version 3. The Schema object builds all four tables directly
 * on a fresh install. Its migrate method upgrades older databases step by step, so they end up
 * with the same table layout that create produces.
 */
package com.valdetec.db.MobileSDK

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.valdetec.db.MobileSDKDatabase

internal class MobileSDKDatabaseImpl(
  driver: SqlDriver
) : TransacterImpl(driver), MobileSDKDatabase {
  /**
   * Built with this instance and the same driver, so the queries and the database work through one
   * driver.
   */
  public override val mobileSDKDatabaseQueries: MobileSDKDatabaseQueriesImpl =
      MobileSDKDatabaseQueriesImpl(this, driver)

  public object Schema : SqlDriver.Schema {
    // Current schema version, which the thresholds checked in migrate lead up to.
    public override val version: Int
      get() = 3

    public override fun create(driver: SqlDriver) {
      driver.execute(null, """
          |CREATE TABLE CustomFieldsCustomizationsTable (
          |customFieldCustomizationId INTEGER NOT NULL PRIMARY KEY,
          |fieldName TEXT NOT NULL,
          |customName TEXT NOT NULL,
          |required INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE MessageTemplate (
          |templateId INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |text TEXT NOT NULL,
          |dateCreated INTEGER NOT NULL,
          |lastUpdated INTEGER,
          |line TEXT NOT NULL,
          |displayOrder INTEGER DEFAULT 1 NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE MessageTranslations (
          |messageTranslationId TEXT NOT NULL,
          |originalText TEXT NOT NULL,
          |toLanguage TEXT NOT NULL, -- refers to the TranslationLanguage.code (see below)
          |fromLanguage TEXT, -- refers to the TranslationLanguage.code (see below)
          |translatedText TEXT,
          |isLanguageAutoDetected INTEGER NOT NULL,
          |isSuccessfullyTranslated INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE TranslationLanguages (
          |code TEXT NOT NULL,
          |label TEXT NOT NULL
          |)
          """.trimMargin(), 0)
    }

    // Each block applies when the upgrade crosses its threshold, so a jump runs every step in
    // between, in order. From 1 to 3, both blocks run: the translation tables are created, then
    // displayOrder is added. From 2 to 3, only the ALTER runs.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ) {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE MessageTranslations (
            |messageTranslationId TEXT NOT NULL,
            |originalText TEXT NOT NULL,
            |toLanguage TEXT NOT NULL, -- refers to the TranslationLanguage.code (see below)
            |fromLanguage TEXT, -- refers to the TranslationLanguage.code (see below)
            |translatedText TEXT,
            |isLanguageAutoDetected INTEGER NOT NULL,
            |isSuccessfullyTranslated INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE TranslationLanguages (
            |code TEXT NOT NULL,
            |label TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        // The default of 1 fills the NOT NULL column for rows that already exist.
        driver.execute(null, """ALTER TABLE MessageTemplate ADD COLUMN displayOrder INTEGER DEFAULT 1 NOT NULL""", 0)
      }
    }
  }
}
