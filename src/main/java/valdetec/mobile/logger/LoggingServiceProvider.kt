/*
 * Holds the SDK-wide logger in an atomic reference that starts as a no-op logger, so getLogger
 * never returns null, even before setLogger runs.
 */
package valdetec.mobile.logger

import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

class LoggingServiceProvider {
    companion object {
        private val loggerRef: AtomicRef<LoggingServiceInterface> = atomic(NullLoggingService())

        fun setLogger(service: LoggingServiceInterface) {
            loggerRef.value = service
        }

        fun getLogger(): LoggingServiceInterface {
            return loggerRef.value
        }

        /**
         * Passing a NullLoggingService to setLogger also makes this return false.
         */
        fun isInitialized(): Boolean {
            return loggerRef.value !is NullLoggingService
        }
    }
}
