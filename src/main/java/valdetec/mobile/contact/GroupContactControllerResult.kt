/*
 * Status from GroupContactController, which sets errorMessage only for INVALID_PARAMS and FAILURE.
 */
package valdetec.mobile.contact

data class GroupContactControllerResult(
    val groupContactCreationStatus: GroupContactCreationStatus,
    val errorMessage: String? = null
)
