/*
 * Calls the translation server through a BaseAPIController and turns each HTTP outcome into a
 * result object that holds either data or an Error. Both methods check in the same order:
 * transport error, empty body, then failed JSON decode. They return at the first failure with a
 * null payload. Translation requests are serialized to JSON before posting. A successful response
 * is then flattened by TranslationUtils into the returned list.
 */
package valdetec.mobile.translator

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import valdetec.mobile.UserContext
import valdetec.mobile.networking.BaseAPIController
import valdetec.mobile.utils.CommonUtil

class TranslationAPIController(baseAPI: BaseAPIController): TranslationAPIControllerInterface {
    private val languagesEndpoint = "/v2/translate/supportedLanguages"
    private val translateTextEndpoint = "/v2/translate"
    private val baseAPIController = baseAPI

    /**
     * The no-argument form builds its own BaseAPIController, while the primary constructor accepts
     * one from the caller.
     */
    constructor() : this(BaseAPIController())

    override suspend fun getSupportedLanguagesFromServer(): TranslationGetLanguageResult {
        val result = baseAPIController.get(languagesEndpoint)

        // A transport error is passed on unchanged, so callers see the original Error rather than
        // a new message.
        if (result.error != null) {
            return TranslationGetLanguageResult(null, result.error)
        }

        if (result.text.isNullOrEmpty()) {
            return TranslationGetLanguageResult(null, Error("HTTP Response text is empty."))
        }

        // The force-unwrap holds because the check above returned on null or empty text.
        val errorResponse = CommonUtil.jsonDecodeFromString<TranslationLanguageResponseDTO>(result.text!!)

        if (errorResponse == null) {
            return TranslationGetLanguageResult(null, Error("HTTP Response parsing result is empty."))
        }

        return TranslationGetLanguageResult(errorResponse.cargo, null)
    }

    override suspend fun translateText(messages: List<MessageToTranslate>): TranslateTextAPIResult {
        val requestDto = MessageToTranslateDTO(messages)
        val jsonRequestDto = Json.encodeToString<MessageToTranslateDTO>(requestDto)
        // Unlike the GET above, this call passes UserContext.baseUrl explicitly along with the
        // endpoint path.
        val result = baseAPIController.post(UserContext.baseUrl, translateTextEndpoint, jsonRequestDto)

        if (result.error != null) {
            return TranslateTextAPIResult(null, result.error)
        }

        val text = result.text
        if (text.isNullOrEmpty()) {
            return TranslateTextAPIResult(null, Error("HTTP Response text is empty."))
        }

        val errorResponse = CommonUtil.jsonDecodeFromString<TranslationResponseDTO>(text)

        if (errorResponse == null) {
            return TranslateTextAPIResult(null, Error("HTTP Response parsing result is empty."))
        }

        // A body that parses but reports success false, for example with code 500, yields
        // Error("Error code: 500") instead of a list.
        if (!errorResponse.success) {
            return TranslateTextAPIResult(null, Error("Error code: ${errorResponse.code}"))
        }

        val list = TranslationUtils.transformTranslatedText(errorResponse)
        return TranslateTextAPIResult(list, null)
    }
}
