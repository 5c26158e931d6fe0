/*
 * Serializable carrier for an error response; code, message and payload may each be null.
 */
package valdetec.mobile.contact

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponseDTO(
    val code: String?,
    val message: String?,
    val payload: String?,
)
