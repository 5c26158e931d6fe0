/*
 * Outcomes: success, input rejected before any request, or a failed request.
 */
package valdetec.mobile.contact

enum class GroupContactCreationStatus {
    SUCCESS,
    INVALID_PARAMS,
    FAILURE
}
