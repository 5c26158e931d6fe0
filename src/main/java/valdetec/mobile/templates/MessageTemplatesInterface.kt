/*
 * Template access, either a direct read that may throw or a callback given templates or an error.
 */
package valdetec.mobile.templates

interface MessageTemplatesInterface {
    @Throws(Exception::class)
    fun getTemplates() : List<MessageTemplate>
    @Throws(Exception::class)
    fun getTemplatesWithUpdates(updatesHandler: (List<MessageTemplate>?, Error?)->Unit)
}
