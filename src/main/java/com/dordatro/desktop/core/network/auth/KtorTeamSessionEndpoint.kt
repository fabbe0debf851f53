/*
 * Talks to a remote team-session service over HTTP in three steps: it requests a challenge,
 * exchanges a signed challenge for a team control token, and trades that token for a Team sync
 * capability. Every request goes through send, which turns thrown transport errors into
 * PROVIDER_UNAVAILABLE and non-success statuses into classified exceptions via mapError. decode
 * then parses the body, and any parse failure becomes TOKEN_INVALID through malformed. Returned
 * token strings are parsed by JwtClaims, and every required claim is checked before a domain
 * object is built. The exchange request carries a challenge id and nonce, and issue needs the
 * control token that exchange returns.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamChallenge
import com.dordatro.desktop.core.auth.team.TeamChallengeRequest
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamControlTokenClaims
import com.dordatro.desktop.core.auth.team.TeamExchangeRequest
import com.dordatro.desktop.core.auth.team.TeamSessionEndpoint
import com.dordatro.desktop.core.auth.team.TeamSessionErrorCode
import com.dordatro.desktop.core.auth.team.TeamSessionException
import com.dordatro.desktop.core.auth.team.TeamSyncCapability
import com.dordatro.desktop.core.auth.team.TeamSyncCapabilityClaims
import com.dordatro.desktop.core.auth.team.TeamSyncCapabilityEndpoint
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.CHAT_PRESENTATION_CAPABILITY_BODY
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.time.Clock
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class KtorTeamSessionEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val clock: Clock,
    private val logger: Logger,
) : TeamSessionEndpoint, TeamSyncCapabilityEndpoint {
    /**
     * ignoreUnknownKeys lets the server add response fields without breaking decoding. A missing
     * required field, or one with the wrong type, still fails and is reported as malformed.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun requestChallenge(request: TeamChallengeRequest): TeamChallenge {
        // send returns the body only for a success status, so a rejected challenge never reaches
        // decode.
        val responseBody = send("challenge") {
            httpClient.post("$baseUrl/v1/team/session/challenge") {
                header("Authorization", "Bearer ${request.workosBearer}")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(
                    ChallengeRequestDto.serializer(),
                    ChallengeRequestDto(deviceId = request.deviceId.value, syncSpaceId = request.binding.syncSpaceId.value),
                ))
            }
        }
        val dto = decode("challenge", ChallengeResponseDto.serializer(), responseBody)
        val nonce = try {
            // The nonce must be URL-safe base64, with or without padding. Standard '+' or '/'
            // characters throw IllegalArgumentException, which is rethrown as TOKEN_INVALID
            // instead of escaping as a raw exception.
            Base64.getUrlDecoder().decode(dto.nonce)
        } catch (e: IllegalArgumentException) {
            throw malformed("challenge", "unusable challenge nonce", e)
        }
        return TeamChallenge(dto.challengeId, nonce, PrincipalId(dto.principalId), dto.audience)
    }

    override suspend fun exchange(request: TeamExchangeRequest): TeamControlToken {
        // Nonce and signature bytes go out as unpadded URL-safe base64, the same alphabet the
        // challenge nonce is decoded from. For example, a 32-byte nonce becomes 43 characters with
        // no trailing '='.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val responseBody = send("exchange") {
            httpClient.post("$baseUrl/v1/team/session/exchange") {
                header("Authorization", "Bearer ${request.workosBearer}")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(ExchangeRequestDto.serializer(), ExchangeRequestDto(
                    challengeId = request.challengeId,
                    deviceId = request.deviceId.value,
                    syncSpaceId = request.binding.syncSpaceId.value,
                    nonce = encoder.encodeToString(request.nonce),
                    clientTimestampMillis = request.clientTimestampMillis,
                    signature = encoder.encodeToString(request.signature),
                )))
            }
        }
        return toControlToken(decode("exchange", ExchangeResponseDto.serializer(), responseBody))
    }

    /**
     * Requests a Team sync capability with the control token, sending
     * [CHAT_PRESENTATION_CAPABILITY_BODY], and parses the returned claims,
     * checking only that they are present and carry the sync audience and family.
     */
    override suspend fun issue(controlToken: TeamControlToken): TeamSyncCapability {
        val responseBody = send("sync_capability") {
            httpClient.post("$baseUrl/v1/team/sync/capability") {
                header("Authorization", "Bearer ${controlToken.token}")
                contentType(ContentType.Application.Json)
                setBody(CHAT_PRESENTATION_CAPABILITY_BODY)
            }
        }
        return toSyncCapability(decode(
            operation = "sync_capability",
            serializer = SyncCapabilityResponseDto.serializer(),
            body = responseBody,
        ))
    }

    private fun toControlToken(dto: ExchangeResponseDto): TeamControlToken {
        // Each claim below is required. A null value throws TOKEN_INVALID naming the missing
        // claim, and the device id is taken from the 'sub' claim.
        val claims = JwtClaims.decodeTeamControl(dto.teamControlToken)
        val organizationId = claims.organizationId ?: throw missingClaim("org")
        val syncSpaceId = claims.syncSpaceId ?: throw missingClaim("space")
        val deviceId = claims.deviceId ?: throw missingClaim("sub")
        val principalId = claims.principalId ?: throw missingClaim("pid")
        val jti = claims.jti ?: throw missingClaim("jti")
        val audience = claims.audience ?: throw missingClaim("aud")
        // Only an exact match on the team-control audience is accepted, so a token minted for
        // another audience, such as sync, is rejected here.
        if (audience != AUDIENCE_TEAM_CONTROL) {
            throw malformed("exchange", "team control token has wrong audience")
        }
        // The token's own exp claim wins and is converted from seconds to milliseconds. Only when
        // it is absent does the response's relative lifetime count from the injected clock. For
        // example, exp 1,700,000,000 gives 1,700,000,000,000 ms; with no exp, a clock at 10,000 ms
        // and expiresInSeconds 900 give 910,000 ms.
        val expiresAtMillis = claims.expiresAtEpochSeconds?.times(MILLIS_PER_SECOND)
            ?: clock.millis() + dto.expiresInSeconds * MILLIS_PER_SECOND
        return TeamControlToken(
            token = dto.teamControlToken,
            claims = TeamControlTokenClaims(
                principalId = PrincipalId(principalId),
                deviceId = DeviceId(deviceId),
                organizationId = OrganizationId(organizationId),
                syncSpaceId = SyncSpaceId(syncSpaceId),
                membershipVersion = dto.membershipVersion,
                deviceAuthorizationVersion = dto.deviceAuthorizationVersion,
                audience = audience,
                expiresAtMillis = expiresAtMillis,
                jti = jti,
            ),
        )
    }

    private fun toSyncCapability(dto: SyncCapabilityResponseDto): TeamSyncCapability {
        // Unlike the control token, the capability needs an exp claim, and expiry has no fallback:
        // the DTO's expiresInSeconds must be present to decode but is not read here.
        val claims = JwtClaims.decodeTeamSync(dto.capability)
        val deviceId = claims.deviceId ?: throw missingCapabilityClaim("sub")
        val principalId = claims.principalId ?: throw missingCapabilityClaim("principal")
        val syncSpaceId = claims.syncSpaceId ?: throw missingCapabilityClaim("space")
        val membershipVersion = claims.membershipVersion ?: throw missingCapabilityClaim("mver")
        val deviceAuthorizationVersion =
            claims.deviceAuthorizationVersion ?: throw missingCapabilityClaim("dver")
        val audience = claims.audience ?: throw missingCapabilityClaim("aud")
        val family = claims.family ?: throw missingCapabilityClaim("fam")
        val expiresAtSeconds = claims.expiresAtEpochSeconds ?: throw missingCapabilityClaim("exp")
        // Both audience and family must match. A correct audience with a different family is still
        // reported as wrong scope.
        if (audience != AUDIENCE_SYNC || family != FAMILY_TEAM_SYNC) {
            throw malformed("sync_capability", "Team sync capability has wrong scope")
        }
        return TeamSyncCapability(
            token = dto.capability,
            claims = TeamSyncCapabilityClaims(
                principalId = PrincipalId(principalId),
                deviceId = DeviceId(deviceId),
                syncSpaceId = SyncSpaceId(syncSpaceId),
                membershipVersion = membershipVersion,
                deviceAuthorizationVersion = deviceAuthorizationVersion,
                audience = audience,
                family = family,
                expiresAtMillis = expiresAtSeconds * MILLIS_PER_SECOND,
            ),
        )
    }

    /**
     * Any exception thrown while sending becomes PROVIDER_UNAVAILABLE. The log records only the
     * operation name, never the request or the exception message, so bearer tokens stay out of
     * logs.
     */
    private suspend fun send(
        operation: String,
        block: suspend () -> io.ktor.client.statement.HttpResponse,
    ): String {
        val response = try {
            block()
        } catch (e: Exception) {
            logger.warn("team_session_network_failure", "operation" to operation)
            throw TeamSessionException(
                TeamSessionErrorCode.PROVIDER_UNAVAILABLE, "team session network failure", e,
            )
        }
        // The body is read before the status check so mapError can classify a failed response from
        // its JSON.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw mapError(operation, response, body)
        return body
    }

    private fun mapError(
        operation: String,
        response: io.ktor.client.statement.HttpResponse,
        body: String,
    ): TeamSessionException {
        // The error body is never logged and only decoded enough to classify:
        // 5xx or retryable is a temporary failure, anything else a rejection.
        val error = try {
            // A body that is empty, is not JSON or does not fit ErrorBodyDto yields null, so
            // classification then depends on the status alone.
            json.decodeFromString(ErrorBodyDto.serializer(), body)
        } catch (e: Exception) {
            null
        }
        // For example, 503 gives PROVIDER_UNAVAILABLE, 400 with retryable true also gives
        // PROVIDER_UNAVAILABLE, and 401 with an unreadable body gives CHALLENGE_REJECTED.
        val code = when {
            response.status.value >= SERVER_ERROR_START || error?.retryable == true ->
                TeamSessionErrorCode.PROVIDER_UNAVAILABLE
            else -> TeamSessionErrorCode.CHALLENGE_REJECTED
        }
        // Only the server's short error code field is logged, alongside the status and chosen
        // code.
        logger.warn("team_session_rejected",
            "operation" to operation, "code" to code.name, "status" to response.status.value,
            "error" to error?.code)
        return TeamSessionException(code, "team session request rejected")
    }

    /**
     * Used for every success body, so any parse failure, whatever its exception type, surfaces
     * uniformly as TOKEN_INVALID tagged with the operation.
     */
    private fun <T> decode(
        operation: String,
        serializer: kotlinx.serialization.DeserializationStrategy<T>,
        body: String,
    ): T = try {
        json.decodeFromString(serializer, body)
    } catch (e: Exception) {
        throw malformed(operation, "malformed team session response", e)
    }

    /**
     * Logs at construction time and returns the exception for the caller to throw. That is why
     * every call site writes throw malformed(...).
     */
    private fun malformed(operation: String, message: String, cause: Throwable? = null) =
        TeamSessionException(TeamSessionErrorCode.TOKEN_INVALID, message, cause).also {
            logger.warn("team_session_malformed", "operation" to operation)
        }

    /**
     * Messages name the claim, but logs carry only the operation, so the missing claim is visible
     * only on the exception.
     */
    private fun missingClaim(claim: String) =
        malformed("exchange", "team control token missing '$claim' claim")

    private fun missingCapabilityClaim(claim: String) =
        malformed("sync_capability", "Team sync capability missing '$claim' claim")

    /**
     * Property names double as JSON keys, since no SerialName overrides appear on the request
     * DTOs.
     */
    @Serializable private data class ChallengeRequestDto(val deviceId: String, val syncSpaceId: String)

    @Serializable private data class ChallengeResponseDto(
        val challengeId: String, val nonce: String, val audience: String, val principalId: String,
    )

    @Serializable private data class ExchangeRequestDto(
        val challengeId: String, val deviceId: String, val syncSpaceId: String,
        val nonce: String, val clientTimestampMillis: Long, val signature: String,
    )

    /**
     * Each SerialName repeats its property name, so renaming a property here will not change the
     * expected JSON key.
     */
    @Serializable private data class ExchangeResponseDto(
        @SerialName("teamControlToken") val teamControlToken: String,
        @SerialName("expiresInSeconds") val expiresInSeconds: Long,
        @SerialName("membershipVersion") val membershipVersion: Long,
        @SerialName("deviceAuthorizationVersion") val deviceAuthorizationVersion: Long,
    )

    /**
     * protocolVersion and expiresInSeconds have no defaults, so a response lacking either fails
     * decoding even though neither value is used afterwards.
     */
    @Serializable private data class SyncCapabilityResponseDto(
        val capability: String,
        val expiresInSeconds: Long,
        val protocolVersion: Long,
    )

    /**
     * Defaults let an error body omit both fields; an empty object decodes to no code and
     * retryable false.
     */
    @Serializable private data class ErrorBodyDto(val code: String? = null, val retryable: Boolean = false)

    private companion object {
        // Status values from this number upward count as temporary server failures in mapError.
        const val SERVER_ERROR_START = 500
        // Converts JWT epoch-second and lifetime values to the millisecond expiries stored in the
        // claims objects.
        const val MILLIS_PER_SECOND = 1000L
        const val AUDIENCE_TEAM_CONTROL = "dordatro-team-control-v1"
        const val AUDIENCE_SYNC = "dordatro-sync-v1"
        const val FAMILY_TEAM_SYNC = "team-sync-v1"
    }
}
