package valdetec.mobile.configurator

/**
 * The authorization type and credentials needed by messaging API requests to authorize with the server.
 *
 * @param userId the id of the user the requests are made for.
 * @param activeLineId the id of the currently active line.
 * @param authType determines the authorization scheme used for messaging API requests.
 * @param authToken the credential value used with the chosen [authType].
 */
data class AuthInfo(
    val userId: String,
    var activeLineId: String,
    val authType: AuthType,
    var authToken: String,
)
