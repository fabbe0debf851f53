/*
 * Wraps the team-setup HTTP calls: the caller's request block runs inside send, which returns the
 * body text on 2xx and otherwise turns the status and error body into a TeamSetupException through
 * mapError and terminalCode. Callers then parse that text with decode or decodeChallenge, where
 * any parse failure becomes RESPONSE_INVALID through malformed. Outgoing proof bodies are built by
 * proofCommitBody. The only shared state is the fixed Json configuration and encoder, so the
 * object holds nothing between calls.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamDeviceProofCommit
import com.dordatro.desktop.core.auth.team.TeamDeviceScopedChallenge
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.Base64
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Shared HTTP-error mapping and JSON plumbing for the desktop team-setup family.
 *
 * Error-boundary rules:
 * - a 5xx response is `PROVIDER_UNAVAILABLE`;
 * - a retryable error body from ANY status is `PROVIDER_UNAVAILABLE`;
 * - transport exceptions are `PROVIDER_UNAVAILABLE`;
 * - known backend error codes map to specific codes; every unknown backend error
 *   code maps to `UNKNOWN`.
 */
internal object TeamSetupWire {
    /**
     * With ignoreUnknownKeys, extra server fields are skipped, but a missing required field still
     * throws, and decode reports that as RESPONSE_INVALID.
     */
    val json: Json = Json { ignoreUnknownKeys = true }
    /**
     * Unpadded URL-safe output, so for example 1 byte encodes to 2 characters rather than 4 with
     * trailing padding.
     */
    val base64Url: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    private const val SERVER_ERROR_START = 500

    /**
     * Sends [block] and returns the 2xx body, or maps every non-2xx / transport
     * failure to a [TeamSetupException] and logs it with a stable code.
     * Only the supplied [operation] and status/code are logged — never a token or key.
     */
    suspend fun send(logger: Logger, operation: String, block: suspend () -> HttpResponse): String {
        // Only exceptions from block are caught here; an exception while reading the body at the
        // next step is outside this try and reaches the caller unmapped.
        val response = try {
            block()
        } catch (e: Exception) {
            logger.warn("team_setup_network_failure", "operation" to operation)
            throw TeamSetupException(TeamSetupErrorCode.PROVIDER_UNAVAILABLE, "team setup network failure", e)
        }
        // The body is read before the status check because the error path needs the same text to
        // parse the backend error code.
        val body = response.bodyAsText()
        if (response.status.isSuccess()) return body
        throw mapError(logger, operation, response, body)
    }

    fun <T> decode(
        logger: Logger,
        operation: String,
        serializer: DeserializationStrategy<T>,
        body: String,
    ): T = try {
        // Exceptions from the serializer for bad JSON or a wrong shape are all caught and reported
        // as RESPONSE_INVALID.
        json.decodeFromString(serializer, body)
    } catch (e: Exception) {
        throw malformed(logger, operation, "malformed team setup response", e)
    }

    /**
     * The URL decoder accepts the nonce with or without padding; characters outside the URL-safe
     * alphabet raise IllegalArgumentException, the only exception caught here.
     */
    fun decodeNonce(logger: Logger, operation: String, nonce: String): ByteArray = try {
        Base64.getUrlDecoder().decode(nonce)
    } catch (e: IllegalArgumentException) {
        throw malformed(logger, operation, "unusable challenge nonce", e)
    }

    /**
     * Returns instead of throwing so callers can write throw malformed(...); only the operation is
     * logged, never the message or cause.
     */
    fun malformed(
        logger: Logger,
        operation: String,
        message: String,
        cause: Throwable? = null,
    ): TeamSetupException {
        logger.warn("team_setup_malformed", "operation" to operation)
        return TeamSetupException(TeamSetupErrorCode.RESPONSE_INVALID, message, cause)
    }

    private fun mapError(logger: Logger, operation: String, response: HttpResponse, body: String): TeamSetupException {
        // A body that is not JSON, such as a gateway error page, gives a null error, so a 4xx with
        // such a body ends up UNKNOWN.
        val error = try {
            json.decodeFromString(ErrorBodyDto.serializer(), body)
        } catch (e: Exception) {
            null
        }
        // Checks run in order: 503 with code ROLE_FORBIDDEN gives PROVIDER_UNAVAILABLE; 409 with
        // code ROLE_FORBIDDEN and retryable true gives PROVIDER_UNAVAILABLE; 403 with only code
        // ROLE_FORBIDDEN gives ROLE_FORBIDDEN, since retryable defaults to false.
        val code = when {
            response.status.value >= SERVER_ERROR_START -> TeamSetupErrorCode.PROVIDER_UNAVAILABLE
            error?.retryable == true -> TeamSetupErrorCode.PROVIDER_UNAVAILABLE
            else -> terminalCode(error?.code)
        }
        // The backend code is logged as received, possibly null, while the body text is not
        // logged.
        logger.warn(
            "team_setup_rejected",
            "operation" to operation,
            "code" to code.name,
            "status" to response.status.value,
            "error" to error?.code,
        )
        // No cause is attached; the exception carries only the chosen code and a fixed message.
        return TeamSetupException(code, "team setup request rejected")
    }

    /**
     * Matching is exact and case-sensitive; several backend codes collapse into one local code,
     * and some map to differently named codes, such as NOT_FOUND to NO_PENDING_SETUP. A new
     * backend code needs its own branch here, or it becomes UNKNOWN.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun terminalCode(backendCode: String?): TeamSetupErrorCode = when (backendCode) {
        "ROLE_FORBIDDEN" -> TeamSetupErrorCode.ROLE_FORBIDDEN
        "LAST_BRAIN_MANAGER" -> TeamSetupErrorCode.LAST_BRAIN_MANAGER
        "SETUP_ENTITLEMENT_BLOCKED" -> TeamSetupErrorCode.SETUP_ENTITLEMENT_BLOCKED
        "DEVICE_REVOKED" -> TeamSetupErrorCode.DEVICE_GLOBALLY_REVOKED
        "DEVICE_NOT_APPROVED" -> TeamSetupErrorCode.MEMBERSHIP_INACTIVE
        "REVOCATION_DISABLED" -> TeamSetupErrorCode.REVOCATION_DISABLED
        "AUTHZ_VERSION_STALE" -> TeamSetupErrorCode.AUTHZ_VERSION_STALE
        "BRAIN_NOT_FOUND" -> TeamSetupErrorCode.BRAIN_NOT_FOUND
        "KEY_WRAP_MISSING" -> TeamSetupErrorCode.KEY_WRAP_MISSING
        "SETUP_DEVICE_EXISTS" -> TeamSetupErrorCode.SETUP_DEVICE_EXISTS
        "NOT_FOUND" -> TeamSetupErrorCode.NO_PENDING_SETUP
        "DEVICE_NOT_FOUND" -> TeamSetupErrorCode.DEVICE_NOT_REGISTERED
        // Challenge / key-binding / proof taxonomy.
        "SESSION_CHALLENGE_INVALID", "SESSION_CHALLENGE_EXPIRED",
        "SESSION_CHALLENGE_USED", "SESSION_SIGNATURE_INVALID",
        -> TeamSetupErrorCode.CHALLENGE_REJECTED
        "DEVICE_KEY_MISMATCH" -> TeamSetupErrorCode.DEVICE_KEY_MISMATCH
        "DEVICE_STATE_INVALID", "DEVICE_NOT_VERIFIED" -> TeamSetupErrorCode.DEVICE_REJECTED
        "TOKEN_INVALID", "TOKEN_EXPIRED", "TOKEN_AUDIENCE_INVALID" ->
            TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE
        // First-device bootstrap taxonomy.
        "SETUP_BOOTSTRAP_CONSUMED" -> TeamSetupErrorCode.SETUP_BOOTSTRAP_CONSUMED
        "SETUP_OWNER_MISMATCH" -> TeamSetupErrorCode.SETUP_OWNER_MISMATCH
        "SETUP_STATE_INVALID" -> TeamSetupErrorCode.SETUP_STATE_INVALID
        // Wrapped-key taxonomy.
        "KEY_WRAP_INVALID" -> TeamSetupErrorCode.KEY_WRAP_INVALID
        // Unknown or missing code.
        else -> TeamSetupErrorCode.UNKNOWN
    }

    // region Wire DTOs and shared mapping

    /** The challenge response shape. */
    @Serializable
    data class ChallengeResponseDto(
        val challengeId: String,
        val nonce: String,
        val audience: String,
        val principalId: String,
        val organizationId: String,
        val syncSpaceId: String,
        val deviceId: String,
    )

    /**
     * Fails with RESPONSE_INVALID at either stage, JSON shape first and then nonce decoding; the
     * id strings go straight into their typed wrappers.
     */
    fun decodeChallenge(logger: Logger, operation: String, body: String): TeamDeviceScopedChallenge {
        val dto = decode(logger, operation, ChallengeResponseDto.serializer(), body)
        return TeamDeviceScopedChallenge(
            challengeId = dto.challengeId,
            nonce = decodeNonce(logger, operation, dto.nonce),
            audience = dto.audience,
            principalId = PrincipalId(dto.principalId),
            organizationId = OrganizationId(dto.organizationId),
            syncSpaceId = SyncSpaceId(dto.syncSpaceId),
            deviceId = DeviceId(dto.deviceId),
        )
    }

    /**
     * Both fields have defaults, so an empty object decodes to a null code and retryable false.
     */
    @Serializable
    data class ErrorBodyDto(
        val code: String? = null,
        val retryable: Boolean = false,
    )

    /**
     * The JSON field names follow these property names; nonce and signature travel as unpadded
     * base64url strings, while the domain request holds them as raw bytes.
     */
    @Serializable
    data class ProofCommitDto(
        val challengeId: String,
        val deviceId: String,
        val syncSpaceId: String,
        val nonce: String,
        val clientTimestampMillis: Long,
        val signature: String,
    )

    /**
     * Serializes the raw-bytes proof commitment as the JSON body; the nonce and
     * signature are encoded as unpadded base64url.
     */
    fun proofCommitBody(request: TeamDeviceProofCommit): String = json.encodeToString(
        ProofCommitDto.serializer(),
        ProofCommitDto(
            challengeId = request.challengeId,
            deviceId = request.deviceId.value,
            syncSpaceId = request.syncSpaceId.value,
            nonce = base64Url.encodeToString(request.nonce),
            clientTimestampMillis = request.clientTimestampMillis,
            signature = base64Url.encodeToString(request.signature),
        ),
    )

    // endregion
}
