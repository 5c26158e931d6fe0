/*
 * Carries an API call's response text and its error, and either one may be null.
 */
package valdetec.mobile.networking

data class APIControllerResult(
    val text: String?,
    val error: Error?
)
