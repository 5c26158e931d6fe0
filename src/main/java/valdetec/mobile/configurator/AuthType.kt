package valdetec.mobile.configurator

/**
 * The authorization scheme used for messaging API requests.
 */
enum class AuthType {
    /**
     * The credential in AuthInfo.authToken is interpreted according to this value.
     */
    SESSION_KEY,
    AUTH_TOKEN
}
