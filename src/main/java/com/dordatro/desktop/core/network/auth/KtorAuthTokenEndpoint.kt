/*
 * Turns OAuth2 authorization-code and refresh grants into form POSTs against the configured token
 * URL and converts the JSON reply into a TokenResult, while logout is a separate GET to another
 * URL. Both grant methods hand a lazily built parameter set to one shared request path, which
 * checks transport failure, then status, then decoding, in that order. Decoding goes through
 * private DTOs plus claims read from the access token, with claim values taking priority over body
 * fields. The only state held is the immutable Json instance and injected collaborators, so calls
 * need no particular order.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.AccountIdentity
import com.dordatro.desktop.core.auth.AuthErrorCode
import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthTokenEndpoint
import com.dordatro.desktop.core.auth.SignInMethod
import com.dordatro.desktop.core.auth.TokenResult
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import java.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Ktor-backed [AuthTokenEndpoint]. Posts OAuth2 form grants to the token
 * endpoint and parses the JSON response into a [TokenResult].
 *
 * Error mapping: an `invalid_grant` body is [AuthErrorCode.INVALID_GRANT],
 * 5xx and network failures are [AuthErrorCode.PROVIDER_UNAVAILABLE], anything
 * else is [AuthErrorCode.UNKNOWN]. Tokens and the authorization code are never logged.
 *
 * Expiry: the JWT `exp` claim when present, else `now + expires_in`, else
 * `now + 5 min`.
 */
public class KtorAuthTokenEndpoint(
    private val httpClient: HttpClient,
    private val tokenEndpoint: String,
    private val logoutEndpoint: String,
    private val clock: Clock,
    private val logger: Logger,
) : AuthTokenEndpoint {

    /**
     * ignoreUnknownKeys lets the provider add fields to token or error bodies without breaking
     * decoding; success and error DTOs share this one instance.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    override suspend fun exchangeAuthorizationCode(
        clientId: String,
        code: String,
        codeVerifier: String,
        redirectUri: String,
    ): TokenResult = tokenRequest("code_exchange") {
        Parameters.build {
            append("grant_type", "authorization_code")
            append("client_id", clientId)
            append("code", code)
            append("code_verifier", codeVerifier)
            append("redirect_uri", redirectUri)
        }
    }

    /**
     * The organization_id field is sent only when organizationId is non-null, so a null omits the
     * field entirely instead of sending an empty value.
     */
    override suspend fun refresh(
        clientId: String,
        refreshToken: String,
        organizationId: String?,
    ): TokenResult = tokenRequest("refresh") {
        Parameters.build {
            append("grant_type", "refresh_token")
            append("client_id", clientId)
            append("refresh_token", refreshToken)
            if (organizationId != null) append("organization_id", organizationId)
        }
    }

    override suspend fun logout(clientId: String, sessionId: String?) {
        // Best-effort backend session revocation without a bearer token.
        // Network failures and 5xx responses are reported as PROVIDER_UNAVAILABLE;
        // other non-success statuses are ignored.
        val response = try {
            httpClient.get(logoutEndpoint) {
                url.parameters.append("client_id", clientId)
                if (sessionId != null) url.parameters.append("session_id", sessionId)
            }
        } catch (e: Exception) {
            throw AuthException(AuthErrorCode.PROVIDER_UNAVAILABLE, "logout network failure", e)
        }
        // A status is reported only when it is both non-success and at least 500: a 404 returns
        // normally, while a 503 throws PROVIDER_UNAVAILABLE.
        if (!response.status.isSuccess() && response.status.value >= SERVER_ERROR_START) {
            throw AuthException(AuthErrorCode.PROVIDER_UNAVAILABLE, "logout server error")
        }
    }

    /**
     * params is invoked inside the try, so an exception thrown while building the form is also
     * reported as PROVIDER_UNAVAILABLE.
     */
    private suspend fun tokenRequest(operation: String, params: () -> Parameters): TokenResult {
        val response = try {
            httpClient.submitForm(url = tokenEndpoint, formParameters = params())
        } catch (e: Exception) {
            // Network/transport failure maps to PROVIDER_UNAVAILABLE.
            logger.warn("auth_token_network_failure", "operation" to operation)
            throw AuthException(AuthErrorCode.PROVIDER_UNAVAILABLE, "token network failure", e)
        }

        // The body is read before the status check so mapError can inspect the OAuth error field;
        // this read sits outside any try, so a failure here propagates unwrapped.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw mapError(operation, response, body)
        }

        val decoded = try {
            // access_token and refresh_token have no defaults, so a success body missing either
            // one fails decoding and surfaces as UNKNOWN.
            json.decodeFromString<TokenResponseDto>(body)
        } catch (e: Exception) {
            throw AuthException(AuthErrorCode.UNKNOWN, "malformed token response", e)
        }
        return decoded.toResult()
    }

    private fun mapError(operation: String, response: HttpResponse, body: String): AuthException {
        // A body that is not JSON or has no error field yields null, which leaves the choice to
        // the status code.
        val errorCode = try {
            json.decodeFromString<TokenErrorDto>(body).error
        } catch (e: Exception) {
            null
        }
        // invalid_grant is checked first, so a 500 carrying invalid_grant still maps to
        // INVALID_GRANT; a 400 with invalid_request maps to UNKNOWN, and a 502 with an HTML body
        // maps to PROVIDER_UNAVAILABLE.
        val code = when {
            errorCode == "invalid_grant" -> AuthErrorCode.INVALID_GRANT
            response.status.value >= SERVER_ERROR_START -> AuthErrorCode.PROVIDER_UNAVAILABLE
            else -> AuthErrorCode.UNKNOWN
        }
        // Operation, mapped code and OAuth error only — never the body or tokens.
        logger.warn(
            "auth_token_rejected",
            "operation" to operation,
            "code" to code.name,
            "error" to errorCode,
        )
        return AuthException(code, "token request rejected")
    }

    private fun TokenResponseDto.toResult(): TokenResult {
        val claims = JwtClaims.decode(accessToken)
        // The exp claim is in epoch seconds, so it is multiplied by 1000; with no claim,
        // expires_in of 3600 at a clock of 1,000,000 ms gives 1,000,000 + 3,600,000 = 4,600,000
        // ms.
        val expiresAtMillis = claims.expiresAtEpochSeconds?.let { it * MILLIS_PER_SECOND }
            ?: expiresIn?.let { clock.millis() + it * MILLIS_PER_SECOND }
            ?: (clock.millis() + DEFAULT_TTL_MILLIS)
        // subject falls back to the body's user_id and then to an empty string, while sessionId
        // comes only from the token claims.
        return TokenResult(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpiresAtMillis = expiresAtMillis,
            subject = claims.subject ?: userId ?: "",
            sessionId = claims.sessionId,
            organizationId = claims.organizationId ?: organizationId,
            // Display identity, sanitised at the edge.
            displayName = AccountIdentity.sanitize(user?.fullName()),
            displayEmail = AccountIdentity.sanitize(user?.email),
            method = SignInMethod.fromWire(authenticationMethod),
        )
    }

    @Serializable
    private data class TokenResponseDto(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("expires_in") val expiresIn: Long? = null,
        @SerialName("organization_id") val organizationId: String? = null,
        @SerialName("user_id") val userId: String? = null,
        val user: UserDto? = null,
        // Wire string mapped via SignInMethod.fromWire.
        @SerialName("authentication_method") val authenticationMethod: String? = null,
    )

    @Serializable
    private data class UserDto(
        @SerialName("first_name") val firstName: String? = null,
        @SerialName("last_name") val lastName: String? = null,
        val email: String? = null,
    ) {
        /**
         * Null and blank parts are dropped before joining: "Ada" and "  " give "Ada", and two
         * nulls join to an empty string that ifBlank turns into null.
         */
        fun fullName(): String? = listOfNotNull(firstName, lastName)
            .filter(String::isNotBlank)
            .joinToString(" ")
            .ifBlank { null }
    }

    @Serializable
    private data class TokenErrorDto(
        val error: String? = null,
    )

    private companion object {
        const val SERVER_ERROR_START = 500
        const val MILLIS_PER_SECOND = 1000L
        /**
         * 5 × 60 × 1000 = 300,000 ms, used only when neither exp nor expires_in is available.
         */
        const val DEFAULT_TTL_MILLIS = 5 * 60 * 1000L
    }
}
