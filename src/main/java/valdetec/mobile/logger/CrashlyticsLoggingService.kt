/*
 * Sends log messages to Crashlytics as breadcrumbs and records exceptions as non-fatal reports,
 * using the shared FirebaseCrashlytics instance.
 */
package valdetec.mobile.logger

import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsLoggingService: LoggingServiceInterface {
    override fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    override fun log(exception: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(exception)
    }
}
