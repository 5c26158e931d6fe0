package valdetec.mobile

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update

import valdetec.mobile.configurator.AuthInfo
import valdetec.mobile.configurator.AuthType

/**
 * Singleton object representing the user context.
 * Stores user-related information, including authorization data, account ID, and base URL.
 */
object UserContext {
    private val authInfoRef = atomic<AuthInfo?>(null)
    /**
     * The getters throw NullPointerException instead of returning null. Reading any of them before
     * setupContext or after clear fails.
     */
    val authInfo: AuthInfo
        get() {
            if (authInfoRef.value == null) {
                throw NullPointerException(errorUserAuthInfoNotSet)
            }
            // The reference is read twice. A clear() between the check and this read still ends in
            // a NullPointerException through !!.
            return authInfoRef.value!!
        }

    private val accountIdRef = atomic<String?>(null)
    val accountId: String
        get() {
            if (accountIdRef.value == null) {
                throw NullPointerException(errorUserAccountIdNotSet)
            }
            return accountIdRef.value!!
        }

    private val baseUrlRef = atomic<String?>(null)
    val baseUrl: String
        get() {
            if (baseUrlRef.value == null) {
                throw NullPointerException(errorBaseUrlNotSetError)
            }

            return baseUrlRef.value!!
        }

    /**
     * Sets up the user context with the provided user, account, and line IDs, authentication type,
     * authentication token, and API base URL.
     *
     * @param [userID] The user ID.
     * @param [accountId] The account ID.
     * @param [activeLineId] The active line ID.
     * @param [authType] The authentication type.
     * @param [authToken] The authentication token.
     * @param [apiBaseUrl] The API base URL.
     */
    fun setupContext(userID: Long, accountId: Long, activeLineId: Long, authType: AuthType, authToken: String, apiBaseUrl: String) {
        // IDs are stored as decimal strings, so userID 7 becomes "7". These are three separate
        // writes, so a concurrent reader can briefly see a new authInfo beside an old accountId or
        // baseUrl.
        authInfoRef.value = AuthInfo(userID.toString(), activeLineId.toString(), authType, authToken)
        accountIdRef.value = accountId.toString()
        baseUrlRef.value = apiBaseUrl
    }

    /**
     * Clears the user context, removing all stored information.
     */
    fun clear() {
        authInfoRef.value = null
        accountIdRef.value = null
        baseUrlRef.value = null
    }

    /**
     * Sets the active line ID in the user context.
     *
     * @param [activeLineId] The active line ID to be set.
     */
    fun setActiveLine(activeLineId: Long) {
        // Unlike the getter, this reports a missing login as IllegalStateException.
        if (authInfoRef.value == null) {
            throw IllegalStateException(errorUserAuthInfoNotSet)
        }

        // AuthInfo is replaced with a new instance rather than changed in place. The new instance
        // is built from one read of the reference, keeping the user, type and token already present.
        authInfoRef.update { AuthInfo(it!!.userId, activeLineId.toString(), it.authType, it.authToken) }
    }

    /**
     * Sets the authentication token in the user context.
     *
     * @param [authToken] The authentication token to be set.
     */
    fun setAuthToken(authToken: String) {
        if (authInfoRef.value == null) {
            throw IllegalStateException(errorUserAuthInfoNotSet)
        }

        // Same replacement pattern: only the token changes, and the other fields come from the
        // current authInfo.
        authInfoRef.update { AuthInfo(it!!.userId, it.activeLineId, it.authType, authToken) }
    }

    const val errorUserAuthInfoNotSet    = "User AuthInfo not set in UserContext"
    const val errorUserAccountIdNotSet   = "AccountId not set in UserContext"
    const val errorBaseUrlNotSetError    = "BaseUrl not set in UserContext"
}
