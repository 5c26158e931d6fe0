/*
 * Moves message templates between the MessageTemplate model and the generated SQL queries, turning
 * Instant timestamps into epoch milliseconds for storage and back on read. Reads use
 * selectTemplatesByLine with a private row mapper, and writes loop over the list and make one
 * query call per template. The query object defaults to the shared DatabaseManager.dbQuery but can
 * be passed in, for example to use another database.
 */
package valdetec.mobile.templates

import com.valdetec.db.MobileSDKDatabaseQueries
import kotlinx.datetime.Instant
import valdetec.mobile.database.DatabaseManager

class MessageTemplatesDBController(
    private val dbQuery:MobileSDKDatabaseQueries = DatabaseManager.dbQuery
) : MessageTemplatesDBControllerInterface {
    override fun getTemplates(line: String): List<MessageTemplate> {
        // Each row goes through mapToMessageTemplate, so the mapper's parameter order and types
        // must match the columns the query returns.
        return dbQuery.selectTemplatesByLine<MessageTemplate>(
            line = line,
            mapper = ::mapToMessageTemplate,
        ).executeAsList()
    }

    override fun insertTemplates(templates: List<MessageTemplate>) {
        for (template in templates) {
            // The loop makes no transaction of its own, so each template is a separate query call.
            dbQuery.replaceTemplates(
                templateId = template.templateId,
                name = template.name,
                text = template.text,
                dateCreated = template.dateCreated.toEpochMilliseconds(),
                lastUpdated = template.lastUpdated?.toEpochMilliseconds(),
                line = template.line,
                displayOrder = template.displayOrder
            )
        }
    }

    override fun updateTemplates(templates: List<MessageTemplate>) {
        for (template in templates) {
            // Line is not passed, so an update can change a template's text, dates and order but
            // never move it to another line.
            dbQuery.updateTemplate(
                templateId = template.templateId,
                name = template.name,
                text = template.text,
                dateCreated = template.dateCreated.toEpochMilliseconds(),
                lastUpdated = template.lastUpdated?.toEpochMilliseconds(),
                displayOrder = template.displayOrder
            )
        }
    }

    override fun deleteTemplate(templateId: Long) {
        dbQuery.deleteTemplateById(templateId)
    }

    private fun mapToMessageTemplate(
        templateId: Long,
        name: String,
        text: String,
        dateCreated: Long,
        lastUpdated: Long?,
        line: String,
        displayOrder: Int
    ): MessageTemplate {
        // For example, dateCreated 0 becomes the Unix epoch instant, and a null lastUpdated stays
        // null.
        return MessageTemplate(
            templateId = templateId,
            name = name,
            text = text,
            dateCreated = Instant.fromEpochMilliseconds(dateCreated),
            lastUpdated = lastUpdated?.let { Instant.fromEpochMilliseconds(it) },
            line = line,
            displayOrder = displayOrder
        )
    }
}
