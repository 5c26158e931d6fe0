package valdetec.mobile

import kotlin.jvm.JvmStatic

import kotlinx.atomicfu.atomic

import valdetec.mobile.configurator.AuthType
import valdetec.mobile.database.DatabaseManager
import valdetec.mobile.logger.CrashlyticsLoggingService
import valdetec.mobile.logger.LoggingServiceProvider
import valdetec.mobile.logger.NullLoggingService
import valdetec.mobile.translator.TranslationController

/**
 * Singleton object responsible for managing the SDK's lifecycle and user session.
 */
object SDKManager {
    /**
     * Atomic references so values written on one thread are seen by others.
     */
    private val appContextRef = atomic<Any?>(null)
    val appContext get() = appContextRef.value
    private val sdkInitializedRef = atomic(false)

    /**
     * Initializes the SDK with the provided application context.
     *
     * This function sets up the SDK environment, initializes the database, enables Crashlytics,
     * and marks the SDK as initialized.
     *
     * @param appContext The application context to be used for SDK initialization. Default is null.
     */
    @JvmStatic
    fun initialize(appContext: Any? = null) {
        // A null argument keeps any previously stored context, so calling initialize again without
        // one does not erase it.
        if (appContext != null) {
            appContextRef.value = appContext
        }

        // The initialized flag is set only after the database and logging are ready. If
        // createDbAndConnect throws, the flag stays false and login calls keep failing validation.
        DatabaseManager.createDbAndConnect()
        // Initialization always switches Crashlytics on, overriding an earlier disableCrashlytics
        // call.
        enableCrashlytics()
        sdkInitializedRef.value = true
    }

    /**
     * Logs in a user with the given user, account, and line IDs, authentication type,
     * authentication token, and API base URL.
     *
     * This function sets up the user context and starts
     * the user data update process.
     *
     * @param [userId] The user ID.
     * @param [accountId] The account ID.
     * @param [activeLineId] The active line ID.
     * @param [authType] The authentication type.
     * @param [authToken] The authentication token.
     * @param [apiBaseUrl] The API base URL.
     */
    @JvmStatic
    fun userLogin(userId: Long, accountId: Long, activeLineId: Long, authType: AuthType, authToken: String, apiBaseUrl: String) {
        // Throws IllegalStateException before any context is stored if initialize has not
        // completed.
        validateSdkInitialized()
        UserContext.setupContext(userId, accountId, activeLineId, authType, authToken, apiBaseUrl)

        // The line ID is passed as its decimal string, so 42 becomes "42". The sync runs in a
        // coroutine, so this returns at once.
        DataSync.startUserDataUpdate(activeLineId.toString())
    }

    /**
     * Sets the active line for the current user.
     *
     * This function updates the active line in the SDK and starts a new data update process
     * for the specified line.
     *
     * @param [activeLineId] The active line ID.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun setActiveLine(activeLineId: Long) {
        validateSdkInitialized()
        // Throws IllegalStateException when no user is logged in, so no sync starts without a
        // context. Only message templates are refreshed for the new line.
        UserContext.setActiveLine(activeLineId)

        DataSync.startLineDataUpdate(activeLineId.toString())
    }

    /**
     * Updates the authentication token for the current user.
     *
     * This function updates the authentication token in the SDK.
     *
     * @param [authToken] The new authentication token to be used.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun setAuthToken(authToken: String) {
        validateSdkInitialized()
        // Only the token changes; user, active line and auth type are kept.
        UserContext.setAuthToken(authToken)
    }

    /**
     * Logs out the current user.
     *
     * This function clears the user context, recreates the database, and notifies
     * any relevant components that the database has been recreated.
     */
    @JvmStatic
    fun userLogout() {
        // Logout skips the initialization check. After clear, every UserContext getter throws
        // until the next login. Sync coroutines already running are not stopped here.
        UserContext.clear()
        DatabaseManager.recreateDB()
        // Called after recreateDB, so the notice refers to the new database.
        TranslationController.databaseWasRecreated()
    }

    /**
     * Enables Crashlytics logging for the SDK.
     *
     * This function sets the logging service to the CrashlyticsLoggingService, allowing
     * for error reports and crash logs to be sent to Crashlytics.
     */
    @JvmStatic
    fun enableCrashlytics() {
        // Replaces whichever logger is currently set.
        LoggingServiceProvider.setLogger(CrashlyticsLoggingService())
    }

    /**
     * Disables Crashlytics logging for the SDK.
     *
     * This function sets the logging service to the NullLoggingService, preventing
     * error reports and crash logs from being sent to Crashlytics.
     */
    @JvmStatic
    fun disableCrashlytics() {
        LoggingServiceProvider.setLogger(NullLoggingService())
    }

    /**
     * Validates whether the SDK has been initialized.
     *
     * This function checks the sdkInitialized flag and throws an exception if
     * the SDK is not initialized.
     */
    private fun validateSdkInitialized() {
        // Guards the public entry points that need a logged-in context; userLogout does not call
        // it.
        if (!sdkInitializedRef.value) {
            throw IllegalStateException("SDK not initialized")
        }
    }
}
