/*
 * Sends authenticated GET and POST requests through a Ktor HttpClient and turns each outcome into
 * an APIControllerResult. Both methods read credentials from UserContext at call time and add a
 * line-id header and an authorization header chosen by auth type. Thrown exceptions and
 * non-success statuses become error results. A blank success body is only logged and is returned
 * without an error.
 */
package valdetec.mobile.networking

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.client.statement.readText
import io.ktor.http.isSuccess
import valdetec.mobile.UserContext
import valdetec.mobile.configurator.AuthType
import valdetec.mobile.contact.ErrorResponseDTO
import valdetec.mobile.logger.LoggingServiceProvider
import valdetec.mobile.utils.CommonUtil
import kotlin.text.Charsets

/**
 * A caller may pass its own HttpClient; otherwise the constructor builds a default one.
 */
class BaseAPIController constructor(
    private val httpClient: HttpClient = HttpClient {}
) {
    suspend fun get(endpoint: String): APIControllerResult {
        // Uses the active line id from UserContext; the two-argument overload targets a different
        // line.
        return get(endpoint, UserContext.authInfo.activeLineId)
    }

    suspend fun get(endpoint: String, lineId: String): APIControllerResult {
        val authInfo = UserContext.authInfo
        // GET always builds its URL from UserContext.baseUrl, whereas post takes the base URL from
        // its caller.
        val baseUrl = UserContext.baseUrl

        val response: HttpResponse
        try {
            response = httpClient.get(baseUrl + endpoint) {
                header("line-id", lineId)

                // AUTH_TOKEN sends "Bearer <token>", SESSION_KEY sends the raw token, and any
                // other auth type sends no authorization header.
                when (authInfo.authType) {
                    AuthType.AUTH_TOKEN -> {
                        header("authorization", "Bearer ${authInfo.authToken}")
                    }

                    AuthType.SESSION_KEY -> {
                        header("authorization", authInfo.authToken)
                    }

                    else -> {
                        /** Intentionally Empty */
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from sending the request becomes an error result with null data
            // instead of propagating.
            return APIControllerResult(null, Error("[SDK] ${e.message}"))
        }

        // A non-2xx status is logged and returned as an error without reading the body.
        if (!response.status.isSuccess()) {
            val errorMessage =
                "HttpResponse Status Error: ${response.status} for GET request to $endpoint"
            LoggingServiceProvider.getLogger().log("[SDK] $errorMessage")
            return APIControllerResult(null, Error(errorMessage))
        }

        val responseBody = response.readText()
        // A blank body is only logged, so the caller receives it as success data with a null
        // error.
        if (responseBody.isNullOrBlank()) {
            val errorMessage = "response was empty for GET request to $endpoint"
            LoggingServiceProvider.getLogger().log("[SDK] $errorMessage")
        }
        return APIControllerResult(responseBody, null)
    }

    suspend fun post(baseURL: String, endpoint: String, payload: String): APIControllerResult {
        val authInfo = UserContext.authInfo

        val response: HttpResponse
        try {
            response = httpClient.post(baseURL + endpoint) {
                // POST always sends the active line id, with no overload for another line.
                header("line-id", authInfo.activeLineId)

                when (authInfo.authType) {
                    AuthType.AUTH_TOKEN -> {
                        header("authorization", "Bearer ${authInfo.authToken}")
                    }

                    AuthType.SESSION_KEY -> {
                        header("authorization", authInfo.authToken)
                    }

                    else -> {
                        /** Intentionally Empty */
                    }
                }

                header("content-type", "application/json;")
                body = payload
            }
        } catch (e: Exception) {
            return APIControllerResult(null, Error("[SDK] ${e.message}"))
        }

        if (!response.status.isSuccess()) {
            var errorMessage: String? = null
            // The failure body is decoded as a JSON list of ErrorResponseDTO, so [{"message":"x"}]
            // makes the returned data "x"; an empty body or empty list leaves the data null.
            val responseBodyAsByteArray = response.readBytes()
            val responseBodyAsText = responseBodyAsByteArray.toString(Charsets.UTF_8)
            val responseBody = if (responseBodyAsText.isNotEmpty()) {
                CommonUtil.jsonDecodeFromString<List<ErrorResponseDTO>>(responseBodyAsText)
            } else null

            if (!responseBody.isNullOrEmpty()) {
                errorMessage = responseBody[0].message
            }

            val errorMessageStr =
                "HttpResponse Status Error: ${response.status} for POST request to $endpoint"
            LoggingServiceProvider.getLogger().log("[SDK] $errorMessageStr")
            // A failed POST can put the server's message in the data slot, so callers must check
            // the error before treating the data as a response body.
            return APIControllerResult(errorMessage, Error(errorMessageStr))
        }

        val responseBody = response.readText()
        if (responseBody.isNullOrBlank()) {
            val errorMessage = "response was empty for POST request to $endpoint"
            LoggingServiceProvider.getLogger().log("[SDK] $errorMessage")
        }
        return APIControllerResult(responseBody, null)
    }
}
