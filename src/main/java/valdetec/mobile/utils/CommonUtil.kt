package valdetec.mobile.utils

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.serialization.json.Json
import valdetec.mobile.logger.LoggingServiceProvider

object CommonUtil {
    /**
     * An exception thrown inside a launched SDK coroutine is reported to the SDK logger instead of
     * crashing the app.
     */
    val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        LoggingServiceProvider.getLogger().log("[SDK] Coroutine failed: ${throwable.message}")
        LoggingServiceProvider.getLogger().log(throwable)
    }

    /**
     * The DTOs declare only the fields the SDK reads, so other keys in a response are skipped.
     */
    @PublishedApi
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * Malformed JSON, or JSON that does not fit T, is logged and gives null.
     */
    inline fun <reified T> jsonDecodeFromString(text: String): T? {
        return try {
            json.decodeFromString<T>(text)
        } catch (e: Exception) {
            LoggingServiceProvider.getLogger().log("[SDK] JSON decoding failed: ${e.message}")
            null
        }
    }
}
