/*
 * Defines the database entry point, whose companion gets the schema and a new instance through
 * helpers imported from MobileSDK.
 */
package com.valdetec.db

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import com.valdetec.db.MobileSDK.newInstance
import com.valdetec.db.MobileSDK.schema

interface MobileSDKDatabase : Transacter {
  val mobileSDKDatabaseQueries: MobileSDKDatabaseQueries

  companion object {
    /**
     * This is a getter, so the schema lookup runs again on each access.
     */
    val Schema: SqlDriver.Schema
      get() = MobileSDKDatabase::class.schema

    /**
     * The operator invoke lets callers write MobileSDKDatabase(driver) as if calling a
     * constructor.
     */
    operator fun invoke(driver: SqlDriver): MobileSDKDatabase = MobileSDKDatabase::class.newInstance(driver)
  }
}
