/*
 * Storage contract for templates, filtered by line, that MessageTemplatesDBController implements
 * over SQL queries.
 */
package valdetec.mobile.templates

interface MessageTemplatesDBControllerInterface {
    fun getTemplates(line: String): List<MessageTemplate>

    fun insertTemplates(templates: List<MessageTemplate>)

    fun updateTemplates(templates: List<MessageTemplate>)

    fun deleteTemplate(templateId: Long)
}
