/*
 * Keeps one process-wide SDK database, its query object and its SQLite driver in atomic
 * references, built from the app context held by SDKManager. createDbAndConnect must run before
 * database or dbQuery is read. recreateDB closes the current driver, deletes the file and connects
 * again, which discards all stored data.
 */
package valdetec.mobile.database

import com.squareup.sqldelight.db.SqlDriver
import com.valdetec.db.MobileSDKDatabase
import com.valdetec.db.MobileSDKDatabaseQueries
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import valdetec.mobile.SDKManager

object DatabaseManager {
    private val databaseRef: AtomicRef<MobileSDKDatabase?> = atomic(null)
    private val dbQueryRef: AtomicRef<MobileSDKDatabaseQueries?> = atomic(null)
    private val driverRef: AtomicRef<SqlDriver?> = atomic(null)

    private const val errorDatabaseAlreadyCreated = "SDK database already created"
    private const val errorDatabaseNotInitialized = "SDK Database not initialized"

    /**
     * This getter and dbQuery both throw NullPointerException until a connection has been made.
     */
    val database: MobileSDKDatabase
        get() = databaseRef.value ?: throw NullPointerException(errorDatabaseNotInitialized)

    val dbQuery: MobileSDKDatabaseQueries
        get() = dbQueryRef.value ?: throw NullPointerException(errorDatabaseNotInitialized)

    fun createDbAndConnect() {
        // A second call throws IllegalStateException, so reconnecting goes through recreateDB.
        check (databaseRef.value == null) {
            errorDatabaseAlreadyCreated
        }
        return createDbAndConnect(DatabaseDriverFactory())
    }

    private fun createDbAndConnect(databaseDriverFactory: DatabaseDriverFactory) {
        val driver = databaseDriverFactory.createDriver(SDKManager.appContext)
        driverRef.value = driver
        databaseRef.value = MobileSDKDatabase(driver)
        // This reads through the database getter, so databaseRef must be set on the line above
        // first.
        dbQueryRef.value = database.mobileSDKDatabaseQueries
    }

    fun recreateDB() {
        val databaseDriverFactory = DatabaseDriverFactory()
        // Closing first releases the file before it is deleted. Because getAndSet(null) returns
        // null when no driver exists, that case simply skips the close.
        driverRef.getAndSet(null)?.close()
        databaseDriverFactory.deleteDatabase(SDKManager.appContext)
        return createDbAndConnect(databaseDriverFactory)
    }
}
