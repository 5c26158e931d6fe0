/*
 * Exposes the SQLDelight schema and a driver-backed instance factory as extensions on the
 * MobileSDKDatabase class reference.
 */
package com.valdetec.db.MobileSDK

import com.squareup.sqldelight.db.SqlDriver
import com.valdetec.db.MobileSDKDatabase
import kotlin.reflect.KClass

public val KClass<MobileSDKDatabase>.schema: SqlDriver.Schema
  get() = MobileSDKDatabaseImpl.Schema

public fun KClass<MobileSDKDatabase>.newInstance(driver: SqlDriver): MobileSDKDatabase =
    MobileSDKDatabaseImpl(driver)
