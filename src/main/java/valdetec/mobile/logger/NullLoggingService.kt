/*
 * Discards every message and exception, and serves as the provider's default logger.
 */
package valdetec.mobile.logger

class NullLoggingService: LoggingServiceInterface {
    override fun log(message: String) {}
    override fun log(exception: Throwable) {}
}
