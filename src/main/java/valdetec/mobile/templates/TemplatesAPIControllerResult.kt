/*
 * Carries a template fetch outcome, with an optional list and an optional error.
 */
package valdetec.mobile.templates

data class TemplatesAPIControllerResult(
    val list: List<MessageTemplate>?,
    val error: Error?
)
