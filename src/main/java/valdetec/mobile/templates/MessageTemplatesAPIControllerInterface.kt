/*
 * Contract for fetching one line's templates from the server.
 */
package valdetec.mobile.templates

interface MessageTemplatesAPIControllerInterface {
    suspend fun getTemplates(lineId: String): TemplatesAPIControllerResult
}
