/*
 * Talks to the team workspace lifecycle HTTP API with Ktor: it fetches a device's workspace
 * lifecycle rows and submits a leave request that carries an expected membership version. Both
 * calls go through send, which turns transport failures and non-2xx statuses into
 * TeamLifecycleException codes and otherwise returns the raw body. Each body is then decoded with
 * the shared lenient Json instance and checked field by field before it becomes domain projections
 * or a TeamLeaveProof. Any payload that fails decoding or the checks surfaces as RESPONSE_INVALID.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamLeaveProof
import com.dordatro.desktop.core.auth.team.TeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.team.TeamLifecycleErrorCode
import com.dordatro.desktop.core.domain.team.TeamLifecycleException
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleProjection
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Request URLs are built by appending fixed paths such as /v1/team/... directly after baseUrl.
 */
class KtorTeamWorkspaceLifecycleEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamWorkspaceLifecycleEndpoint {
    /**
     * Unknown keys are ignored, so extra server fields do not break decoding, while a missing
     * required field still throws.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sends a GET with the subject bearer and a deviceId query parameter. Rows are validated in
     * order, and the first invalid row aborts the whole result instead of being skipped.
     */
    override suspend fun lifecycle(subjectBearer: String, deviceId: DeviceId): List<TeamWorkspaceLifecycleProjection> {
        val response = send("lifecycle") {
            httpClient.get("$baseUrl/v1/team/workspaces/lifecycle") {
                header("Authorization", "Bearer $subjectBearer")
                parameter("deviceId", deviceId.value)
            }
        }
        val envelope = decode(response)
        // Tracks (organization, sync space) pairs to reject duplicate rows.
        val instances = mutableSetOf<Pair<String, String>>()
        // If (org "a", space "s") appears twice, the second add returns false and the call throws.
        // The same organization with a different sync space is allowed.
        return envelope.workspaces.map { dto ->
            requireValid(dto, instances)
            TeamWorkspaceLifecycleProjection(
                organizationId = OrganizationId(dto.organizationId),
                syncSpaceId = SyncSpaceId(dto.syncSpaceId),
                principalId = PrincipalId(dto.principalId),
                membershipState = dto.membershipState,
                membershipVersion = dto.membershipVersion,
                deviceAuthorizationState = dto.deviceAuthorizationState,
                deviceAuthorizationVersion = dto.deviceAuthorizationVersion,
                entitlementStatus = dto.entitlementStatus,
                commercialPolicyVersion = dto.commercialPolicyVersion,
                providerCleanupStatus = dto.providerCleanupStatus,
            )
        }
    }

    override suspend fun leave(controlToken: TeamControlToken, expectedMembershipVersion: Long): TeamLeaveProof {
        // This check throws IllegalArgumentException rather than TeamLifecycleException, before
        // any request is sent.
        require(expectedMembershipVersion >= 0L) { "expected membership version must be non-negative" }
        val response = send("leave") {
            httpClient.post("$baseUrl/v1/team/workspaces/leave") {
                header("Authorization", "Bearer ${controlToken.token}")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(LeaveDto.serializer(), LeaveDto(expectedMembershipVersion)))
            }
        }
        val dto = try {
            json.decodeFromString(LeaveResultDto.serializer(), response)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            throw TeamLifecycleException(TeamLifecycleErrorCode.RESPONSE_INVALID, "malformed leave response", throwable)
        }
        if (!dto.ok) {
            // Only the reason VERSION_CONFLICT maps to CONFLICT. Any other reason, or a missing
            // one, maps to RESPONSE_INVALID.
            val code = when (dto.reason) {
                "VERSION_CONFLICT" -> TeamLifecycleErrorCode.CONFLICT
                else -> TeamLifecycleErrorCode.RESPONSE_INVALID
            }
            throw TeamLifecycleException(code, "leave denied")
        }
        val outcome = dto.outcome
        if (outcome != "REMOVED" && outcome != "ALREADY_REMOVED") {
            throw TeamLifecycleException(TeamLifecycleErrorCode.RESPONSE_INVALID, "unknown leave outcome")
        }
        val state = dto.membershipState
        val cleanup = dto.providerCleanupStatus
        // The proof must show a REMOVED state, a version strictly above the expected one and a
        // known cleanup status. With expected 4, a returned version of 5 passes, while 4 or an
        // absent version (default -1) fails. A null cleanup fails because null is not in the set.
        if (state != "REMOVED" ||
            dto.membershipVersion <= expectedMembershipVersion ||
            cleanup !in setOf("NOT_REQUIRED", "PENDING", "RETRYING", "COMPLETE", "FAILED")
        ) {
            throw TeamLifecycleException(TeamLifecycleErrorCode.RESPONSE_INVALID, "invalid leave proof")
        }
        return TeamLeaveProof(
            membershipState = requireNotNull(state),
            membershipVersion = dto.membershipVersion,
            providerCleanupStatus = requireNotNull(cleanup),
        )
    }

    // Transport failures become NETWORK_UNAVAILABLE; non-2xx statuses are mapped to lifecycle error codes.
    private suspend fun send(operation: String, request: suspend () -> HttpResponse): String {
        // The body is read inside the try, so a failure while reading it is also reported as
        // NETWORK_UNAVAILABLE.
        val (response, body) = try {
            val response = request()
            response to response.bodyAsText()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            logger.warn("team_lifecycle_network_failure", "operation" to operation)
            throw TeamLifecycleException(TeamLifecycleErrorCode.NETWORK_UNAVAILABLE, "lifecycle network failure", throwable)
        }
        if (response.status.isSuccess()) return body
        // 401 and 403 map to REAUTHENTICATION_REQUIRED and 409 maps to CONFLICT. For example, 503
        // maps to NETWORK_UNAVAILABLE, while 400 or 404 maps to RESPONSE_INVALID.
        val code = when (response.status) {
            HttpStatusCode.Unauthorized,
            HttpStatusCode.Forbidden,
            -> TeamLifecycleErrorCode.REAUTHENTICATION_REQUIRED
            HttpStatusCode.Conflict -> TeamLifecycleErrorCode.CONFLICT
            else -> when {
                response.status.value >= 500 -> TeamLifecycleErrorCode.NETWORK_UNAVAILABLE
                else -> TeamLifecycleErrorCode.RESPONSE_INVALID
            }
        }
        // Only the operation name and the numeric status are logged, never the body or the bearer.
        logger.warn("team_lifecycle_rejected", "operation" to operation, "status" to response.status.value)
        throw TeamLifecycleException(code, "lifecycle request rejected")
    }

    private fun decode(body: String): LifecycleEnvelopeDto = try {
        json.decodeFromString(LifecycleEnvelopeDto.serializer(), body)
    } catch (throwable: Exception) {
        throw TeamLifecycleException(TeamLifecycleErrorCode.RESPONSE_INVALID, "malformed lifecycle response", throwable)
    }

    /**
     * The && chain short-circuits, so the pair is added to the set only after every field check
     * passes. A null providerCleanupStatus is accepted because the let yields null, which is not
     * false. A non-null value must be one of the five listed statuses.
     */
    private fun requireValid(dto: LifecycleDto, organizations: MutableSet<Pair<String, String>>) {
        val valid = dto.organizationId.isNotBlank() && dto.syncSpaceId.isNotBlank() &&
            dto.principalId.isNotBlank() && dto.membershipState.isNotBlank() &&
            dto.deviceAuthorizationState.isNotBlank() && dto.entitlementStatus.isNotBlank() &&
            dto.membershipVersion >= 0L && dto.deviceAuthorizationVersion >= 0L &&
            dto.commercialPolicyVersion >= 0L &&
            dto.providerCleanupStatus?.let { it in setOf("NOT_REQUIRED", "PENDING", "RETRYING", "COMPLETE", "FAILED") } != false &&
            organizations.add(dto.organizationId to dto.syncSpaceId)
        if (!valid) {
            throw TeamLifecycleException(TeamLifecycleErrorCode.RESPONSE_INVALID, "invalid lifecycle row")
        }
    }

    /**
     * If the workspaces key is missing, decoding fails, and decode reports that as
     * RESPONSE_INVALID.
     */
    @Serializable
    private data class LifecycleEnvelopeDto(val workspaces: List<LifecycleDto>)

    @Serializable
    private data class LifecycleDto(
        val organizationId: String,
        val syncSpaceId: String,
        val principalId: String,
        val membershipState: String,
        val membershipVersion: Long,
        val deviceAuthorizationState: String,
        val deviceAuthorizationVersion: Long,
        val entitlementStatus: String,
        val commercialPolicyVersion: Long,
        val providerCleanupStatus: String? = null,
    )

    /**
     * Serialized as the JSON object {"expectedMembershipVersion": n}.
     */
    @Serializable
    private data class LeaveDto(val expectedMembershipVersion: Long)

    /**
     * membershipVersion defaults to -1, so a response without it can never pass the
     * strictly-greater check against a non-negative expected version.
     */
    @Serializable
    private data class LeaveResultDto(
        val ok: Boolean,
        val outcome: String? = null,
        val reason: String? = null,
        val membershipState: String? = null,
        val membershipVersion: Long = -1L,
        val providerCleanupStatus: String? = null,
    )
}
