/*
 * Outcome of the group API call; both fields null means success.
 */
package valdetec.mobile.contact

data class GroupContactAPIControllerResult(
    val errorMessage: String? = null,
    val error: Error? = null
)
