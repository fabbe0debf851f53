/*
 * Implements the team bootstrap endpoint over HTTP with four calls that post JSON to paths under
 * the base URL: two fetch device-scoped challenges and two submit proof commits that yield a setup
 * capability. A caller first gets a fresh or resume challenge and then sends a
 * TeamDeviceProofCommit to the matching commit path. The class keeps no state between calls, so
 * their order is left to the caller. Each commit response is parsed into a DTO, its token is
 * decoded into claims, and those claims are checked and wrapped into typed ids. The injected clock
 * is read only when the token carries no expiry of its own.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamBootstrapEndpoint
import com.dordatro.desktop.core.auth.team.TeamDeviceProofCommit
import com.dordatro.desktop.core.auth.team.TeamDeviceScopedChallenge
import com.dordatro.desktop.core.auth.team.TeamSetupCapability
import com.dordatro.desktop.core.auth.team.TeamSetupCapabilityClaims
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.logging.Logger

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.time.Clock

import kotlinx.serialization.Serializable

/**
 * Ktor over-the-wire [TeamBootstrapEndpoint] for the device-authorized rendezvous.
 *
 * The base URL is an injected [baseUrl]; the WorkOS bearer is passed per call and sent as
 * `Authorization: Bearer <token>`. Every call routes through
 * [TeamSetupWire.send]/[TeamSetupWire.decode]. The returned setup capability is decoded as a
 * JWT whose claims must all be present and whose audience must be the team-setup audience.
 */
class KtorTeamBootstrapEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val clock: Clock,
    private val logger: Logger,
) : TeamBootstrapEndpoint {

    /**
     * Starts a new bootstrap by posting only the device id, and returns whatever challenge
     * decodeChallenge builds from the response body.
     */
    override suspend fun requestChallenge(workosBearer: String, deviceId: DeviceId): TeamDeviceScopedChallenge {
        val body = TeamSetupWire.send(logger, OP_CHALLENGE) {
            httpClient.post("$baseUrl/v1/team/bootstrap/challenge") {
                header("Authorization", "Bearer $workosBearer")
                contentType(ContentType.Application.Json)
                // The body is encoded with the shared TeamSetupWire json instance, so the wire
                // field name comes from the DTO property, deviceId.
                setBody(TeamSetupWire.json.encodeToString(ChallengeRequestDto.serializer(), ChallengeRequestDto(deviceId.value)))
            }
        }
        return TeamSetupWire.decodeChallenge(logger, OP_CHALLENGE, body)
    }

    /**
     * Sends the proof commit whose body TeamSetupWire.proofCommitBody builds; the bearer for this
     * call comes from the request object rather than a separate argument.
     */
    override suspend fun commit(request: TeamDeviceProofCommit): TeamSetupCapability {
        val body = TeamSetupWire.send(logger, OP_COMMIT) {
            httpClient.post("$baseUrl/v1/team/bootstrap/commit") {
                header("Authorization", "Bearer ${request.workosBearer}")
                contentType(ContentType.Application.Json)
                setBody(TeamSetupWire.proofCommitBody(request))
            }
        }
        // The response must hold both setupCapability and expiresInSeconds to decode into the DTO
        // before any claim is checked.
        val dto = TeamSetupWire.decode(logger, OP_COMMIT, CommitResponseDto.serializer(), body)
        return dto.toCapability()
    }

    /**
     * Same request shape as requestChallenge, but it goes to the resume path under its own
     * operation label.
     */
    override suspend fun requestResumeChallenge(workosBearer: String, deviceId: DeviceId): TeamDeviceScopedChallenge {
        val body = TeamSetupWire.send(logger, OP_RESUME_CHALLENGE) {
            httpClient.post("$baseUrl/v1/team/bootstrap/resume/challenge") {
                header("Authorization", "Bearer $workosBearer")
                contentType(ContentType.Application.Json)
                setBody(TeamSetupWire.json.encodeToString(ChallengeRequestDto.serializer(), ChallengeRequestDto(deviceId.value)))
            }
        }
        return TeamSetupWire.decodeChallenge(logger, OP_RESUME_CHALLENGE, body)
    }

    /**
     * Mirrors commit against the resume path, and its response goes through the same capability
     * checks.
     */
    override suspend fun resume(request: TeamDeviceProofCommit): TeamSetupCapability {
        val body = TeamSetupWire.send(logger, OP_RESUME_COMMIT) {
            httpClient.post("$baseUrl/v1/team/bootstrap/resume/commit") {
                header("Authorization", "Bearer ${request.workosBearer}")
                contentType(ContentType.Application.Json)
                setBody(TeamSetupWire.proofCommitBody(request))
            }
        }
        val dto = TeamSetupWire.decode(logger, OP_RESUME_COMMIT, CommitResponseDto.serializer(), body)
        return dto.toCapability()
    }

    /**
     * Claims are checked in a fixed order and the first missing one throws, so a token lacking
     * both org and sub is reported as missing org.
     */
    private fun CommitResponseDto.toCapability(): TeamSetupCapability {
        val claims = JwtClaims.decodeTeamControl(setupCapability)
        val organizationId = claims.organizationId ?: throw missingClaim("org")
        val syncSpaceId = claims.syncSpaceId ?: throw missingClaim("space")
        val deviceId = claims.deviceId ?: throw missingClaim("sub")
        val principalId = claims.principalId ?: throw missingClaim("pid")
        val membershipVersion = claims.membershipVersion ?: throw missingClaim("mver")
        val deviceAuthorizationVersion = claims.deviceAuthorizationVersion ?: throw missingClaim("dver")
        val audience = claims.audience ?: throw missingClaim("aud")
        // The audience must match the constant exactly; a missing claim fails earlier, and a
        // present but different value fails here.
        if (audience != AUDIENCE_TEAM_SETUP) {
            throw TeamSetupWire.malformed(logger, OP_COMMIT, "setup capability has wrong audience")
        }
        // Prefer the token's own expiry; otherwise derive it from the response's relative lifetime.
        val expiry = claims.expiresAtEpochSeconds?.times(MILLIS_PER_SECOND)
            ?: (clock.millis() + expiresInSeconds * MILLIS_PER_SECOND)
        // The raw token string is kept next to the parsed claims, and the claim strings are
        // wrapped in their typed id classes here.
        return TeamSetupCapability(
            token = setupCapability,
            claims = TeamSetupCapabilityClaims(
                principalId = PrincipalId(principalId),
                deviceId = DeviceId(deviceId),
                organizationId = OrganizationId(organizationId),
                syncSpaceId = SyncSpaceId(syncSpaceId),
                membershipVersion = membershipVersion,
                deviceAuthorizationVersion = deviceAuthorizationVersion,
                audience = audience,
                expiresAtMillis = expiry,
            ),
        )
    }

    /**
     * Builds the exception through TeamSetupWire.malformed and returns it without throwing, so
     * each call site writes throw itself.
     */
    private fun missingClaim(claim: String): TeamSetupException =
        TeamSetupWire.malformed(logger, OP_COMMIT, "setup capability missing '$claim' claim")

    /**
     * Wire shape of both challenge requests; only the device id is sent.
     */
    @Serializable
    private data class ChallengeRequestDto(
        val deviceId: String,
    )

    /**
     * expiresInSeconds is a lifetime relative to when the response is handled, and it is used only
     * when the token has no exp claim.
     */
    @Serializable
    private data class CommitResponseDto(
        val setupCapability: String,
        val expiresInSeconds: Long,
    )

    private companion object {
        // Operation labels are passed to every TeamSetupWire call so that each request can be told
        // apart there.
        const val OP_CHALLENGE = "bootstrap_challenge"
        const val OP_COMMIT = "bootstrap_commit"
        const val OP_RESUME_CHALLENGE = "bootstrap_resume_challenge"
        const val OP_RESUME_COMMIT = "bootstrap_resume_commit"
        // Converts the second-based exp and expiresInSeconds into the milliseconds that
        // expiresAtMillis holds.
        const val MILLIS_PER_SECOND = 1_000L
        const val AUDIENCE_TEAM_SETUP = "dordatro-team-setup-v1"
    }
}
