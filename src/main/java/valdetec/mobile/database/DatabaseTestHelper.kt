/*
 * Builds an in-memory JDBC SQLite driver with the SDK schema already created, so tests need no
 * Android context.
 */
package valdetec.mobile.database

import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import com.valdetec.db.MobileSDKDatabase

fun getTestDBConnection(): SqlDriver {
    val driver: SqlDriver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    MobileSDKDatabase.Schema.create(driver)
    return driver
}
