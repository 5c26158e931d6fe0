/*
 * Opens and deletes the SDK's SQLite database on Android, both using the same file name, so
 * deleting removes exactly the file a driver opens.
 */
package valdetec.mobile.database

import android.content.Context
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import com.valdetec.db.MobileSDKDatabase

class DatabaseDriverFactory {
    fun createDriver(appContext: Any?): SqlDriver {
        val androidContext = getAndroidContext(appContext)

        // Because the schema is passed in, the driver creates the tables when it first opens a new
        // file.
        return AndroidSqliteDriver(MobileSDKDatabase.Schema, androidContext, "com.valdetec.db")
    }

    fun deleteDatabase(appContext: Any?) {
        getAndroidContext(appContext).deleteDatabase("com.valdetec.db")
    }

    /**
     * Resolves the application context from the given object; it must be an Android [Context].
     */
    private fun getAndroidContext(appContext: Any?): Context {
        // A null argument, or one that is not a Context, ends in a NullPointerException here.
        return (appContext as? Context)?.applicationContext!!
    }
}
