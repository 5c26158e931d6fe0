/*
 * Fetches one line's message templates from the server and turns the JSON body into
 * MessageTemplate objects. Each failure stage (transport error, blank body, undecodable JSON)
 * returns at once with a null list and an error. Success returns the list with a null error, so a
 * result never carries both.
 */
package valdetec.mobile.templates

import valdetec.mobile.networking.BaseAPIController
import valdetec.mobile.utils.CommonUtil

class MessageTemplatesAPIController(
    private val baseAPIController: BaseAPIController = BaseAPIController()
) : MessageTemplatesAPIControllerInterface {
    companion object {
        private const val TEMPLATES_ENDPOINT = "/v2/templates"
    }

    override suspend fun getTemplates(lineId: String): TemplatesAPIControllerResult {
        val result = baseAPIController.get(
            TEMPLATES_ENDPOINT,
            lineId = lineId
        )

        if (result.error != null) {
            return TemplatesAPIControllerResult(
                list = null,
                error = result.error
            )
        }

        val responseText = result.text

        // Null, empty and whitespace-only bodies all stop here, before decoding is tried.
        if (responseText.isNullOrBlank()) {
            return TemplatesAPIControllerResult(
                list = null,
                error = Error("HTTP Response text is empty.")
            )
        }

        val templatesDTO: List<MessageTemplateDTO>? =
            CommonUtil.jsonDecodeFromString<List<MessageTemplateDTO>>(responseText)

        if (templatesDTO == null) {
            return TemplatesAPIControllerResult(
                list = null,
                error = Error("HTTP Response parsing result is empty.")
            )
        }

        // The requested lineId becomes each template's line, and display order counts down from
        // the response size.
        val templates = MessageTemplateUtils.transformTemplates(templatesDTO, lineId)

        return TemplatesAPIControllerResult(
            list = templates,
            error = null
        )
    }
}
