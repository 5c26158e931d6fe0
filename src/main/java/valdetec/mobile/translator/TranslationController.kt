/*
 * Serves translation languages and message translations by combining a local database with a
 * server API. Language lists are read from the database first and refreshed from the server until
 * one load succeeds or the database is recreated, tracked by a flag shared by every instance.
 * Inbound messages that already have a successful auto-detected translation are returned at once.
 * The rest are sent to the server in a main-thread coroutine and stored on success. Outbound text
 * aimed at English is echoed back without a server call.
 */
package valdetec.mobile.translator

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import valdetec.mobile.IDataUpdateController

class TranslationController : TranslationControllerInterface, IDataUpdateController {

    companion object {
        /**
         * Held in the companion object, so one flag is shared by all controller instances; it
         * becomes true only after a successful server language load.
         */
        private val languagesLoadedFromServerRef: AtomicBoolean = atomic(false)
        private var languagesLoadedFromServer
            get() = languagesLoadedFromServerRef.value
            set(value) {
                languagesLoadedFromServerRef.value = value
            }

        /**
         * Clears the shared flag so the next getSupportedLanguages or updateDataFromServer call
         * reloads languages from the server.
         */
        fun databaseWasRecreated() {
            languagesLoadedFromServer = false
        }
    }

    private val translationApi: TranslationAPIControllerInterface
    private val database: TranslationDBControllerInterface

    constructor() {
        translationApi = TranslationAPIController()
        database = TranslationDBController()
    }

    constructor(api: TranslationAPIControllerInterface, database: TranslationDBControllerInterface, loadedFromServer: Boolean) {
        translationApi = api
        this.database = database
        // This sets the shared companion flag, so it changes the behaviour of every instance, not
        // just this one.
        languagesLoadedFromServer = loadedFromServer
    }

    /**
     * Calls the handler exactly once before returning: with the server error, or with null after
     * the database languages were replaced by the server list, or cleared when that list is null
     * or empty. The flag is set only on success, so a failed load is retried on the next call.
     */
    private suspend fun loadSupportedLanguages(handler: ((Error?) -> Unit)?) {
        val result = translationApi.getSupportedLanguagesFromServer()
        if (result.error != null) {
            handler?.invoke(result.error)
        } else {
            if (result.list.isNullOrEmpty()) {
                database.clearLanguages()
            } else {
                database.setTranslationLanguages(result.list)
            }
            languagesLoadedFromServer = true
            handler?.invoke(null)
        }
    }

    /**
     * Invokes the handler once with whatever the database holds. If languages were not yet loaded
     * from the server, it is invoked a second time after the load: with the refreshed database
     * list, or with null on error.
     */
    override fun getSupportedLanguages(handler: (List<TranslationLanguage>?) -> Unit) {
        val languages = database.getAllTranslationLanguages()
        handler(languages)
        if (!languagesLoadedFromServer) {
            MainScope().launch {
                loadSupportedLanguages { error: Error? ->
                    if (error == null) {
                        handler(database.getAllTranslationLanguages())
                    } else {
                        handler(null)
                    }
                }
            }
        }
    }

    /**
     * Example: with three messages of which one has a stored successful auto-detected translation,
     * the handler first receives that one, then later the two server translations, or null with an
     * error. An empty input list triggers no call at all.
     */
    override fun translate(inboundMessages: List<MessageToTranslate>, updatesHandler: (List<TranslatedMessage>?, Error?) -> Unit) {
        val result: Pair<List<TranslatedMessage>, List<MessageToTranslate>> = process(inboundMessages)
        val translated = result.first
        val toTranslate = result.second

        // Return already stored translations immediately
        if (translated.isNotEmpty()) {
            updatesHandler(translated, null)
        }

        if (toTranslate.isNotEmpty()) {
            translateMessages(toTranslate) { messages: List<TranslatedMessage>?, error: Error? ->
                // autoDetectedTranslation is true for all the returned translations!
                if (messages != null && messages.isNotEmpty()) {
                    for (message in messages) {
                        message.isAutoDetectedLanguage = true
                    }
                    database.createMessageTranslations(messages)
                    updatesHandler(messages, null)
                } else {
                    // Reached on error and also for a null or empty list, since translateMessages
                    // reports both as null messages plus an error.
                    updatesHandler(messages, error)
                }
            }
        }
    }

    /**
     * Mutates each input message, forcing English as target and an empty source, then sorts it by
     * whether the database has a successful auto-detected translation for its id. A null success
     * counts as not translated, and input order is kept within each list.
     */
    private fun process(messages: List<MessageToTranslate>): Pair<List<TranslatedMessage>, List<MessageToTranslate>> {
        val translated: MutableList<TranslatedMessage> = ArrayList<TranslatedMessage>()
        val toTranslate: MutableList<MessageToTranslate> = ArrayList<MessageToTranslate>()

        for (message in messages) {
            message.to = "en" // EN is default language here

            // Leave the source language empty so the server auto detects it.
            // Messages that already have a successful auto detected translation in the database are not translated again.
            message.from = ""

            val autoDetectedTranslation = database.getAutoDetectedTranslation(message.id)
            if (autoDetectedTranslation != null && autoDetectedTranslation.success == true) {
                translated.add(autoDetectedTranslation)
            } else {
                toTranslate.add(message)
            }
        }

        return Pair(translated, toTranslate)
    }

    /**
     * Runs the API call in a new MainScope coroutine and calls the handler once, with an error,
     * with an error for a null or empty list, or with the list itself.
     */
    private fun translateMessages(messagesToTranslate: List<MessageToTranslate>, updatesHandler: (List<TranslatedMessage>?, Error?) -> Unit) {
        MainScope().launch {
            val result = translationApi.translateText(messagesToTranslate)
            if (result.error != null) {
                updatesHandler(null, result.error)
            } else if (result.list.isNullOrEmpty()) {
                updatesHandler(null, Error("Translated messages list is empty"))
            } else {
                updatesHandler(result.list, null)
            }
        }
    }

    /**
     * An English target returns the input text as its own translation without a server call.
     * Otherwise a single message is sent and only the first returned translation reaches the
     * handler.
     */
    override fun translate(outboundText: String, toLanguage: String, fingerprint: String, updatesHandler: (TranslatedMessage?, Error?) -> Unit) {
        // don't translate if in english
        if (toLanguage == "en") {
            updatesHandler(TranslatedMessage(fingerprint, outboundText, "en", "en", outboundText, false, true, null, null), null)
            return
        }

        val message = MessageToTranslate(fingerprint, outboundText, toLanguage, "en")

        MainScope().launch {
            val result = translationApi.translateText(listOf(message))
            if (result.error != null) {
                updatesHandler(null, result.error)
            } else if (result.list.isNullOrEmpty()) {
                updatesHandler(null, Error("Translated messages list is empty"))
            } else {
                updatesHandler(result.list.first(), null)
            }
        }
    }

    /**
     * An empty code yields null without a database lookup.
     */
    override fun getLanguageName(code: String): String? {
        if (code.isNullOrEmpty())
            return null
        else
            return database.getTranslationLanguageName(code)
    }

    /**
     * Because loadSupportedLanguages suspends and calls its handler before returning, errorResult
     * is already set when returned; null means success or that languages were already loaded.
     */
    override suspend fun updateDataFromServer(lineId: String): Error? {
        var errorResult: Error? = null
        if (!languagesLoadedFromServer) {
            this.loadSupportedLanguages { error: Error? ->
                errorResult = error
            }
        }
        return errorResult
    }

}
