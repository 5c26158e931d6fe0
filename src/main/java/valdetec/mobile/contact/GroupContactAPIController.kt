/*
 * Builds a group-creation request, posts it as JSON through the base controller and reduces the
 * response to a message and an error. A result with both fields null means success.
 */
package valdetec.mobile.contact

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import valdetec.mobile.UserContext
import valdetec.mobile.networking.APIControllerResult
import valdetec.mobile.networking.BaseAPIController

class GroupContactAPIController(
    private val baseAPIController: BaseAPIController = BaseAPIController()
) {
    companion object {
        private const val GROUP_ENDPOINT = "/group/v3"
    }

    suspend fun createGroupContact(name: String, phoneNumbers: List<String>): GroupContactAPIControllerResult {
        val createGroupContactDTO = CreateGroupContactDTO(name, phoneNumbers)
        // The base URL comes from UserContext at call time, so it must be set before this runs.
        // The body is CreateGroupContactDTO encoded with default Json settings.
        val result: APIControllerResult = baseAPIController.post(
            baseURL = UserContext.baseUrl,
            endpoint = GROUP_ENDPOINT,
            payload = Json.encodeToString(createGroupContactDTO)
        )

        if (result.error != null) {
            return GroupContactAPIControllerResult(
                errorMessage = result.text,
                error = result.error
            )
        }
        // Even with no error, a null or blank body counts as failure, and errorMessage carries
        // that empty text.
        if (result.text.isNullOrBlank()) {
            return GroupContactAPIControllerResult(
                errorMessage = result.text,
                error = Error("HTTP Response text is empty.")
            )
        }
        return GroupContactAPIControllerResult()
    }
}
