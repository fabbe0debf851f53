package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.ai.team.TeamAiGatewayEndpoint
import com.dordatro.desktop.core.ai.team.TeamAiGatewayErrorCode
import com.dordatro.desktop.core.ai.team.TeamAiGatewayException
import com.dordatro.desktop.core.ai.team.TeamAiPolicy
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable

/**
 * Ktor endpoint for the Team AI gateway policy API. Responses are mapped into
 * the desktop domain policy model.
 */
class KtorTeamAiGatewayEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamAiGatewayEndpoint {

    override suspend fun policy(controlToken: TeamControlToken): TeamAiPolicy {
        val body = send("team_ai_policy") {
            httpClient.get(url("/policy")) {
                bearer(controlToken)
            }
        }
        return decode("team_ai_policy", PolicyDto.serializer(), body).toDomain()
    }

    /**
     * Sends the expected policy version with the update, so the server can refuse a write made
     * against an older version; the mode goes over the wire as the enum constant's name.
     */
    override suspend fun updatePolicy(
        controlToken: TeamControlToken,
        expectedPolicyVersion: Long,
        mode: TeamAiPolicyMode,
        residualCheckEnabled: Boolean,
        memberDefaultCapTokens: Long?,
    ): TeamAiPolicy {
        val body = send("team_ai_policy_update") {
            httpClient.put(url("/policy")) {
                bearer(controlToken)
                contentType(ContentType.Application.Json)
                setBody(
                    TeamSetupWire.json.encodeToString(
                        PolicyUpdateDto.serializer(),
                        PolicyUpdateDto(
                            expectedPolicyVersion = expectedPolicyVersion,
                            mode = mode.name,
                            residualCheckEnabled = residualCheckEnabled,
                            memberDefaultCapTokens = memberDefaultCapTokens,
                        ),
                    ),
                )
            }
        }
        return decode("team_ai_policy_update", PolicyDto.serializer(), body).toDomain()
    }

    /**
     * Returns the body text only for 2xx statuses; every other outcome throws, so callers decode
     * only successful bodies.
     */
    private suspend fun send(operation: String, block: suspend () -> HttpResponse): String {
        val response = try {
            block()
        } catch (error: Exception) {
            logger.warn("team_ai_network_failure", "operation" to operation)
            throw TeamAiGatewayException(
                code = TeamAiGatewayErrorCode.PROVIDER_UNAVAILABLE,
                message = "team ai gateway network failure",
                cause = error,
            )
        }
        // The body is read before the status check so that error responses can still be parsed for
        // a backend code.
        val body = readBodyBounded(operation, response)
        if (response.status.isSuccess()) {
            return body
        }
        // An error body that is not valid JSON, or does not match ErrorBodyDto, becomes null,
        // which terminalCode turns into UNKNOWN.
        val error = try {
            TeamSetupWire.json.decodeFromString(TeamSetupWire.ErrorBodyDto.serializer(), body)
        } catch (e: Exception) {
            null
        }
        // Checks run in order: a 503 is PROVIDER_UNAVAILABLE whatever its body says; a 409 whose
        // body has retryable true is also PROVIDER_UNAVAILABLE; a 403 with code ROLE_FORBIDDEN
        // maps to ROLE_FORBIDDEN.
        val code = when {
            response.status.value >= SERVER_ERROR_START -> TeamAiGatewayErrorCode.PROVIDER_UNAVAILABLE
            error?.retryable == true -> TeamAiGatewayErrorCode.PROVIDER_UNAVAILABLE
            else -> terminalCode(error?.code)
        }
        logger.warn(
            "team_ai_rejected",
            "operation" to operation,
            "code" to code.name,
            "status" to response.status.value,
            "error" to error?.code,
        )
        throw TeamAiGatewayException(
            code = code,
            message = "team ai gateway request rejected",
            httpStatus = response.status.value,
        )
    }

    private suspend fun readBodyBounded(operation: String, response: HttpResponse): String {
        // Reads at most one byte past the limit, which is 4194304 bytes. Getting 4194305 bytes
        // shows the body is too large without reading all of it.
        val bytes = response.bodyAsChannel().readRemaining(MAX_RESPONSE_BODY_BYTES + 1L).readByteArray()
        if (bytes.size > MAX_RESPONSE_BODY_BYTES) {
            logger.warn("team_ai_oversized_response", "operation" to operation)
            throw TeamAiGatewayException(
                code = TeamAiGatewayErrorCode.RESPONSE_INVALID,
                message = "team ai response too large",
            )
        }
        // Decoded as UTF-8 by the Kotlin standard library.
        return bytes.decodeToString()
    }

    /**
     * Three different backend codes fold into AUTH_REJECTED; any code not listed here, or a
     * missing one, gives UNKNOWN.
     */
    private fun terminalCode(backendCode: String?): TeamAiGatewayErrorCode = when (backendCode) {
        "AUTH_REJECTED",
        "SESSION_SIGNATURE_INVALID",
        "TOKEN_INVALID" -> TeamAiGatewayErrorCode.AUTH_REJECTED
        "AUTHZ_VERSION_STALE" -> TeamAiGatewayErrorCode.AUTHZ_VERSION_STALE
        "ROLE_FORBIDDEN" -> TeamAiGatewayErrorCode.ROLE_FORBIDDEN
        "POLICY_DISABLED" -> TeamAiGatewayErrorCode.POLICY_DISABLED
        "POLICY_VERSION_STALE" -> TeamAiGatewayErrorCode.POLICY_VERSION_STALE
        "POLICY_CONFLICT" -> TeamAiGatewayErrorCode.POLICY_CONFLICT
        "RESIDUAL_CHECK_FAILED" -> TeamAiGatewayErrorCode.RESIDUAL_CHECK_FAILED
        "REDACTION_METADATA_REQUIRED" -> TeamAiGatewayErrorCode.REDACTION_METADATA_REQUIRED
        "REDACTION_METADATA_INVALID" -> TeamAiGatewayErrorCode.REDACTION_METADATA_INVALID
        else -> TeamAiGatewayErrorCode.UNKNOWN
    }

    /**
     * Any parse failure, whether a missing required field, a wrong type or bad JSON, is rethrown
     * as RESPONSE_INVALID with the parse error as its cause.
     */
    private fun <T> decode(
        operation: String,
        serializer: DeserializationStrategy<T>,
        body: String,
    ): T = try {
        TeamSetupWire.json.decodeFromString(serializer, body)
    } catch (error: Exception) {
        logger.warn("team_ai_malformed", "operation" to operation)
        throw TeamAiGatewayException(
            code = TeamAiGatewayErrorCode.RESPONSE_INVALID,
            message = "malformed team ai response",
            cause = error,
        )
    }

    private fun HttpRequestBuilder.bearer(token: TeamControlToken) {
        header(HttpHeaders.Authorization, "Bearer ${token.token}")
    }

    /**
     * Appends the suffix after the fixed API prefix, so "/policy" yields baseUrl followed by
     * "/v1/team/ai/policy".
     */
    private fun url(suffix: String): String = "$baseUrl/v1/team/ai$suffix"

    /**
     * upstreamLabel and memberDefaultCapTokens default to null, so replies that leave them out
     * still decode.
     */
    @Serializable
    private data class PolicyDto(
        val policyVersion: Long,
        val mode: String,
        val residualCheckEnabled: Boolean,
        val upstreamLabel: String? = null,
        val memberDefaultCapTokens: Long? = null,
    )

    @Serializable
    private data class PolicyUpdateDto(
        val expectedPolicyVersion: Long,
        val mode: String,
        val residualCheckEnabled: Boolean,
        val memberDefaultCapTokens: Long?,
    )

    private fun PolicyDto.toDomain(): TeamAiPolicy {
        /**
         * The mode must match an enum name exactly, including case; "enforce" does not match a
         * constant named ENFORCE and raises RESPONSE_INVALID.
         */
        val parsedMode = TeamAiPolicyMode.entries.firstOrNull { it.name == mode }
            ?: throw TeamAiGatewayException(
                code = TeamAiGatewayErrorCode.RESPONSE_INVALID,
                message = "unknown policy mode",
            )
        /**
         * Trims the label first. A label of "  " becomes empty and is dropped, and a label of 65
         * characters after trimming is also dropped, leaving null.
         */
        val safeUpstreamLabel = upstreamLabel
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= MAX_UPSTREAM_LABEL_CHARS }
        return TeamAiPolicy(
            policyVersion = policyVersion,
            mode = parsedMode,
            residualCheckEnabled = residualCheckEnabled,
            upstreamLabel = safeUpstreamLabel,
            memberDefaultCapTokens = memberDefaultCapTokens,
        )
    }

    private companion object {
        /**
         * Statuses from 500 upward are treated as transient, whatever the error body contains.
         */
        const val SERVER_ERROR_START = 500
        // Upper bound on the response body; larger bodies are rejected
        // instead of being decoded.
        const val MAX_RESPONSE_BODY_BYTES = 4 * 1024 * 1024
        // Blank or longer upstream labels are dropped.
        const val MAX_UPSTREAM_LABEL_CHARS = 64
    }
}
