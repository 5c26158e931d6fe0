/*
 * Declares what callers use to list languages, look up a language name, and translate inbound
 * message batches or single outbound texts.
 */
package valdetec.mobile.translator

interface TranslationControllerInterface {

    // Handler may be invoked twice!!!
    fun getSupportedLanguages(handler: (List<TranslationLanguage>?)->Unit)
    fun getLanguageName(code: String): String?

    fun translate(inboundMessages: List<MessageToTranslate>, updatesHandler: (List<TranslatedMessage>?, Error?) -> Unit)
    /**
     * The handler gets one translation or an error, never both.
     */
    fun translate(outboundText: String, toLanguage: String, fingerprint: String, updatesHandler: (TranslatedMessage?, Error?) -> Unit)

}
