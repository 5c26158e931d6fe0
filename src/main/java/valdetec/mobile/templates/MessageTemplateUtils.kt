package valdetec.mobile.templates

import kotlinx.datetime.Instant

object MessageTemplateUtils {
    /**
     * Each template is tagged with the given line, and a null lastUpdated stays null. With three
     * DTOs, the display orders are 3, 2 and 1.
     */
    fun transformTemplates(
        response: List<MessageTemplateDTO>,
        line: String
    ): List<MessageTemplate> {
        // Display order counts down from the list size, so the first template gets the highest value
        return response.mapIndexed { index, templateDTO ->
            MessageTemplate(
                templateDTO.templateId,
                templateDTO.name,
                templateDTO.text,
                Instant.fromEpochMilliseconds(templateDTO.dateCreated),
                templateDTO.lastUpdated?.let { Instant.fromEpochMilliseconds(it) },
                line,
                response.size - index
            )
        }
    }
}
