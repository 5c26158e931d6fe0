package valdetec.mobile.translator

/**
 * Object having utility functions for handling translation responses.
 * Everything here is internal.
 */
internal object TranslationUtils {
    /**
     * Returns cargo messages unchanged; the code and success fields are not consulted.
     */
    internal fun transformTranslatedText(response: TranslationResponseDTO): List<TranslatedMessage>? {
        return response.cargo.messages
    }
}
