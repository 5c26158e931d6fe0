/*
 * Checks the group name and phone list, then calls the API controller and maps its result to a
 * creation status with an optional message.
 */
package valdetec.mobile.contact

import kotlinx.coroutines.coroutineScope

class GroupContactController(
    private val groupContactAPIController: GroupContactAPIController = GroupContactAPIController()
) {
    suspend fun createGroupContact(name: String, phoneNumbers: List<String>?): GroupContactControllerResult {
        if (name.isEmpty()) {
            return GroupContactControllerResult(
                GroupContactCreationStatus.INVALID_PARAMS,
                "Group name provided is empty"
            )
        }
        // Null and empty lists both stop here, so the API call always gets a non-empty list.
        if (phoneNumbers.isNullOrEmpty()) {
            return GroupContactControllerResult(
                GroupContactCreationStatus.INVALID_PARAMS,
                "Group contact list provided is empty"
            )
        }

        val groupCreationResult = coroutineScope {
            groupContactAPIController.createGroupContact(name, phoneNumbers)
        }

        // Only error is checked; FAILURE passes on errorMessage, which may be null or blank.
        if (groupCreationResult.error != null) {
            return GroupContactControllerResult(
                GroupContactCreationStatus.FAILURE,
                groupCreationResult.errorMessage
            )
        }

        return GroupContactControllerResult(GroupContactCreationStatus.SUCCESS)
    }

}
