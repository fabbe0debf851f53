/*
 * Runs two-step device registration over HTTP: requestChallenge sends the device's public keys and
 * receives a scoped challenge, and commit sends the resulting proof and maps the server's
 * participation record into domain types. Both calls go through TeamSetupWire for sending, body
 * encoding and decoding, with per-call operation labels passed to the logger. The endpoint keeps
 * no state between calls.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.auth.team.TeamDeviceParticipation
import com.dordatro.desktop.core.auth.team.TeamDeviceProofCommit
import com.dordatro.desktop.core.auth.team.TeamDeviceRegisterChallengeRequest
import com.dordatro.desktop.core.auth.team.TeamDeviceRegistrationEndpoint
import com.dordatro.desktop.core.auth.team.TeamDeviceScopedChallenge
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import java.time.Instant
import java.util.Base64

/**
 * Ktor-backed [TeamDeviceRegistrationEndpoint] for the device registration
 * wire. POSTs the WorkOS bearer plus the public registration material to
 * `/v1/team/device/register/challenge` and decodes a
 * [TeamDeviceScopedChallenge]; then POSTs the [TeamDeviceProofCommit] to
 * `/v1/team/device/register/commit` and returns the resulting
 * [TeamDeviceParticipation].
 *
 * The WorkOS bearer rides the `Authorization: Bearer` header on both calls. An
 * unknown authorization state in the commit response throws a malformed-body
 * error.
 */
class KtorTeamDeviceRegistrationEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamDeviceRegistrationEndpoint {

    /**
     * Builds the challenge body from the request and returns whatever challenge TeamSetupWire
     * decodes from the response. The bearer token and key material come from the caller on each
     * call.
     */
    override suspend fun requestChallenge(
        request: TeamDeviceRegisterChallengeRequest,
    ): TeamDeviceScopedChallenge {
        val response = TeamSetupWire.send(logger, OP_CHALLENGE) {
            httpClient.post("${baseUrl}/v1/team/device/register/challenge") {
                header("Authorization", "Bearer ${request.workosBearer}")
                contentType(ContentType.Application.Json)
                // Both public keys are sent as URL-safe base64 strings. The platform is sent as
                // its name, so renaming that value changes what the server receives.
                setBody(
                    TeamSetupWire.json.encodeToString(
                        ChallengeRequestDto.serializer(),
                        ChallengeRequestDto(
                            deviceId = request.deviceId.value,
                            x25519PublicKey =
                                TeamSetupWire.base64Url.encodeToString(request.x25519PublicKey),
                            ed25519PublicKey =
                                TeamSetupWire.base64Url.encodeToString(request.ed25519PublicKey),
                            displayName = request.displayName,
                            platform = request.platform.name,
                        ),
                    ),
                )
            }
        }
        // OP_CHALLENGE labels decode failures so they can be told apart from commit failures in
        // the logs.
        return TeamSetupWire.decodeChallenge(logger, OP_CHALLENGE, response)
    }

    /**
     * The proof body is encoded by TeamSetupWire.proofCommitBody, so this method only chooses the
     * URL and headers.
     */
    override suspend fun commit(request: TeamDeviceProofCommit): TeamDeviceParticipation {
        val response = TeamSetupWire.send(logger, OP_COMMIT) {
            httpClient.post("${baseUrl}/v1/team/device/register/commit") {
                header("Authorization", "Bearer ${request.workosBearer}")
                contentType(ContentType.Application.Json)
                setBody(TeamSetupWire.proofCommitBody(request))
            }
        }
        val dto = TeamSetupWire.decode(
            logger,
            OP_COMMIT,
            ParticipationDto.serializer(),
            response,
        )
        // The match is exact and case-sensitive against the enum constant names, so "active" does
        // not match a constant named ACTIVE. Any string that is not a constant name throws instead
        // of falling back to a default.
        val authorizationState = TeamDeviceAuthorizationState.entries
            .firstOrNull { it.name == dto.authorizationState }
            ?: throw TeamSetupWire.malformed(logger, OP_COMMIT, "unknown authorization state")
        // created is true only when the outcome is exactly "CREATED"; every other string yields
        // false. The nonce is decoded with the URL-safe decoder, which throws on malformed input.
        // The deadline is parsed as an ISO-8601 instant and stored as epoch millis, so one second
        // past the epoch becomes 1000. A null nonce or deadline stays null.
        return TeamDeviceParticipation(
            deviceId = DeviceId(dto.deviceId),
            syncSpaceId = SyncSpaceId(dto.syncSpaceId),
            enrollmentState = dto.enrollmentState,
            authorizationState = authorizationState,
            authorizationVersion = dto.authorizationVersion,
            globalState = dto.globalState,
            created = dto.participationOutcome == OUTCOME_CREATED,
            enrollmentId = dto.enrollmentId,
            enrollmentNonce = dto.enrollmentNonce?.let { Base64.getUrlDecoder().decode(it) },
            enrollmentExpiresAtMillis = dto.enrollmentExpiresAt
                ?.let { Instant.parse(it).toEpochMilli() },
        )
    }

    @Serializable
    private data class ChallengeRequestDto(
        val deviceId: String,
        val x25519PublicKey: String,
        val ed25519PublicKey: String,
        val displayName: String,
        val platform: String,
    )

    /**
     * The nullable fields default to null, so a response without enrollment data still decodes.
     */
    @Serializable
    private data class ParticipationDto(
        val deviceId: String,
        val syncSpaceId: String,
        val enrollmentState: String,
        val authorizationState: String,
        val authorizationVersion: Long,
        val globalState: String,
        val participationOutcome: String,
        val enrollmentId: String? = null,
        // URL-safe base64 of the enrollment nonce; optional.
        val enrollmentNonce: String? = null,
        // ISO-8601 deadline; optional.
        val enrollmentExpiresAt: String? = null,
    )

    /**
     * OUTCOME_CREATED must match the server's outcome string exactly, because commit compares it
     * with ==.
     */
    private companion object {
        const val OP_CHALLENGE = "register_challenge"
        const val OP_COMMIT = "register_commit"
        const val OUTCOME_CREATED = "CREATED"
    }
}
