/*
 * Implements the team administration endpoint over a Ktor HttpClient, turning each operation into
 * one HTTP request under baseUrl that carries the caller's control token as a bearer header. Every
 * public operation passes its request to send, which wraps transport failures and non-2xx statuses
 * in TeamAdminException, reads the body up to 4 MiB and returns it as text. decode then parses
 * that text with TeamSetupWire.json into a private DTO, and the operation maps the DTO to a domain
 * type, rejecting responses whose echoed ids or enum names do not match. No state is kept between
 * calls beyond the injected client, base URL and logger.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.data.team.TeamAuditEvent
import com.dordatro.desktop.core.data.team.TeamAuditPage
import com.dordatro.desktop.core.data.team.TeamInvitationCreated
import com.dordatro.desktop.core.data.team.TeamInvitationRevoked
import com.dordatro.desktop.core.data.team.TeamInvitationsWirePage
import com.dordatro.desktop.core.data.team.TeamMemberRemoval
import com.dordatro.desktop.core.data.team.TeamMemberRemovalRefusal
import com.dordatro.desktop.core.data.team.TeamMemberRoleChanged
import com.dordatro.desktop.core.data.team.TeamMembersWirePage
import com.dordatro.desktop.core.data.team.TeamOverview
import com.dordatro.desktop.core.data.team.TeamProviderRedrive
import com.dordatro.desktop.core.data.team.TeamSeatCounts
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.TeamMember
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable

/**
 * Ktor team control-plane endpoint.
 *
 *  - `GET /v1/team/overview` and `GET /v1/team/audit-events` are both
 *    bearer-authenticated with the caller's [TeamControlToken].
 *  - Audit pagination passes `limit` and, when present, `before` as
 *    query parameters.
 *  - Response bodies are decoded into private DTOs and mapped to
 *    [TeamOverview] / [TeamAuditPage] / [TeamAuditEvent].
 */
public class KtorTeamAdminEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamAdminEndpoint {

    override suspend fun overview(controlToken: TeamControlToken): TeamOverview {
        val body = send("team_overview") {
            httpClient.get("$baseUrl/v1/team/overview") {
                bearer(controlToken)
            }
        }
        return decode("team_overview", OverviewDto.serializer(), body).toDomain()
    }

    /**
     * Fetches one page of audit events, where before is the cursor taken from an earlier page's
     * nextBefore. Event fields are copied through unchanged, so type and severity stay plain
     * strings.
     */
    override suspend fun auditEvents(
        controlToken: TeamControlToken,
        limit: Int,
        before: String?,
    ): TeamAuditPage {
        val body = send("team_audit_events") {
            httpClient.get("$baseUrl/v1/team/audit-events") {
                bearer(controlToken)
                parameter("limit", limit)
                // A null cursor adds no parameter at all, so the first-page request carries only
                // limit.
                if (before != null) {
                    parameter("before", before)
                }
            }
        }
        val dto = decode("team_audit_events", AuditPageDto.serializer(), body)
        // nextBefore is passed through as is; it is null when the response omitted it, because
        // AuditPageDto defaults it to null.
        return TeamAuditPage(
            dto.events.map {
                TeamAuditEvent(
                    it.eventId,
                    it.eventType,
                    it.severity,
                    it.occurredAt,
                    it.actorPrincipalId,
                    it.targetRef,
                    it.reasonCode,
                    it.chainHash,
                )
            },
            dto.nextBefore,
        )
    }

    /**
     * The operation strings here and elsewhere are handed to both send and decode, so a call's
     * network, rejection and parse failures are all logged under the same name.
     */
    private companion object {
        /** First HTTP status code treated as a server error. */
        const val SERVER_ERROR_START: Int = 500

        /** Upper bound on a response body, in bytes. */
        const val MAX_RESPONSE_BODY_BYTES: Int = 4 * 1024 * 1024

        const val OP_INVITATIONS = "team_invitations"
        const val OP_REVOKE_INVITATION = "team_invitation_revoke"
    }

    override suspend fun members(
        controlToken: TeamControlToken,
        limit: Int,
        before: String?,
    ): TeamMembersWirePage {
        val body = send("team_members") {
            httpClient.get("$baseUrl/v1/team/members") {
                bearer(controlToken)
                parameter("limit", limit)
                if (before != null) parameter("before", before)
            }
        }

        val dto = decode("team_members", MembersPageDto.serializer(), body)
        return TeamMembersWirePage(
            dto.seats.limit,
            dto.seats.used,
            dto.seats.reserved,
            dto.members.map { it.toDomain() },
            dto.nextBefore,
        )
    }

    /**
     * Posts a JSON body built by TeamAdminInvitationWire from email, role and clientRequestId,
     * then hands the decoded response and the logger to the same helper for mapping.
     */
    override suspend fun createInvitation(
        controlToken: TeamControlToken,
        email: String,
        role: TeamRole,
        clientRequestId: String,
    ): TeamInvitationCreated {
        val body = send("team_invitation_create") {
            httpClient.post("$baseUrl/v1/team/invitations") {
                bearer(controlToken)
                contentType(ContentType.Application.Json)
                setBody(TeamAdminInvitationWire.createBody(email, role, clientRequestId))
            }
        }

        return TeamAdminInvitationWire.toDomain(logger, decode("team_invitation_create", TeamAdminInvitationWire.InvitationCreatedDto.serializer(), body))
    }

    /**
     * Pages invitations the same way as members and audit events: limit is always sent, and before
     * is sent only when non-null.
     */
    override suspend fun invitations(controlToken: TeamControlToken, limit: Int, before: String?): TeamInvitationsWirePage {
        val body = send(OP_INVITATIONS) {
            httpClient.get("$baseUrl/v1/team/invitations") {
                bearer(controlToken)
                parameter("limit", limit)
                if (before != null) parameter("before", before)
            }
        }
        val dto = decode(OP_INVITATIONS, TeamAdminInvitationWire.InvitationsPageDto.serializer(), body)
        return TeamInvitationsWirePage(dto.invitations.map { TeamAdminInvitationWire.toDomain(logger, it) }, dto.nextBefore)
    }

    /**
     * Issues a DELETE on the invitation's path and checks that the response names the same
     * invitation; the changed flag is returned as received.
     */
    override suspend fun revokeInvitation(controlToken: TeamControlToken, invitationId: String): TeamInvitationRevoked {
        val body = send(OP_REVOKE_INVITATION) {
            httpClient.delete("$baseUrl/v1/team/invitations/$invitationId") {
                bearer(controlToken)
            }
        }
        val dto = decode(OP_REVOKE_INVITATION, TeamAdminInvitationWire.InvitationRevokedDto.serializer(), body)
        // The server must echo back the invitation that was asked to be revoked.
        if (dto.invitationId != invitationId) {
            // For example, revoking "a1" and receiving "a2" logs a malformed-response warning and
            // throws RESPONSE_INVALID, so no result for another invitation reaches the caller.
            logger.warn("team_admin_malformed", "operation" to OP_REVOKE_INVITATION)
            throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "revoke echo out of scope")
        }
        return TeamInvitationRevoked(dto.invitationId, dto.changed)
    }

    // ---------- Team administration ----------

    override suspend fun redriveProviderOperations(controlToken: TeamControlToken): TeamProviderRedrive {
        // Posts with no body; counts missing from the response decode as 0 through RedriveDto's
        // defaults.
        val body = send("team_provider_redrive") {
            httpClient.post("$baseUrl/v1/team/provider-operations/redrive") { bearer(controlToken) }
        }
        val dto = decode("team_provider_redrive", RedriveDto.serializer(), body)
        return TeamProviderRedrive(dto.brainOperations, dto.identityOperations)
    }

    /**
     * memberId is URL-encoded as one path segment; the JSON body carries the desired role and
     * expectedMembershipVersion.
     */
    override suspend fun changeMemberRole(
        controlToken: TeamControlToken,
        memberId: String,
        desiredRole: TeamRole,
        expectedMembershipVersion: Long,
    ): TeamMemberRoleChanged {
        val body = send("team_member_role_change") {
            httpClient.post("$baseUrl/v1/team/members/${memberId.encodeURLPathPart()}/role") {
                bearer(controlToken)
                contentType(ContentType.Application.Json)
                setBody(TeamAdminInvitationWire.roleChangeBody(desiredRole, expectedMembershipVersion))
            }
        }
        val dto = decode(
            "team_member_role_change",
            TeamAdminInvitationWire.RoleChangedDto.serializer(),
            body,
        )
        // The server must echo back the member the request was made for.
        if (dto.memberId != memberId) {
            logger.warn("team_admin_malformed", "operation" to "team_member_role_change")
            throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "role change echo out of scope")
        }
        // The role string must exactly match a TeamRole name. Unlike the member listing, an
        // unknown name here throws instead of falling back to MEMBER.
        return TeamMemberRoleChanged(
            memberId = dto.memberId,
            role = TeamRole.entries.firstOrNull { it.name == dto.role }
                ?: throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "unknown team role"),
            membershipVersion = dto.membershipVersion,
        )
    }

    /**
     * Returns Removed only when the server reports ok with state REMOVED and a version. A body
     * with ok false becomes a typed Refused carrying the reason and the brainIds list, and a
     * REVOCATION_DISABLED rejection becomes Refused without an exception.
     */
    override suspend fun removeMember(
        controlToken: TeamControlToken,
        memberId: String,
        expectedMembershipVersion: Long,
    ): TeamMemberRemoval {
        val body =
            try {
                send("team_member_remove") {
                    httpClient.post("$baseUrl/v1/team/members/${memberId.encodeURLPathPart()}/remove") {
                        bearer(controlToken)
                        contentType(ContentType.Application.Json)
                        // The body is a JSON object holding only expectedMembershipVersion,
                        // encoded with the same Json instance that decodes responses.
                        setBody(
                            TeamSetupWire.json.encodeToString(
                                RemoveDto.serializer(),
                                RemoveDto(expectedMembershipVersion),
                            ),
                        )
                    }
                }
            } catch (e: TeamAdminException) {
                // revocation_disabled is an expected typed state, not a fault.
                if (e.code == TeamAdminErrorCode.REVOCATION_DISABLED) {
                    return TeamMemberRemoval.Refused(TeamMemberRemovalRefusal.REVOCATION_DISABLED)
                }
                // Any other error, including PROVIDER_UNAVAILABLE from send, propagates unchanged.
                throw e
            }
        val dto = decode("team_member_remove", RemovalDto.serializer(), body)
        if (dto.ok) {
            // membershipVersion is copied to a local so that the null check smart-casts it for
            // Removed.
            val version = dto.membershipVersion
            if (dto.membershipState == "REMOVED" && version != null) {
                return TeamMemberRemoval.Removed(version)
            }
            // ok true without state REMOVED or without a version, for example state "ACTIVE", is
            // treated as malformed rather than as success.
            logger.warn("team_admin_malformed", "operation" to "team_member_remove")
            throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "removal not confirmed")
        }
        // The reason must match a TeamMemberRemovalRefusal name exactly; a null or unknown reason
        // throws UNKNOWN rather than RESPONSE_INVALID.
        val refusal =
            TeamMemberRemovalRefusal.entries.firstOrNull { it.name == dto.reason }
                ?: throw TeamAdminException(TeamAdminErrorCode.UNKNOWN, "unknown removal refusal")
        logger.info("team_member_remove_refused", "reason" to refusal.name)
        return TeamMemberRemoval.Refused(refusal, dto.brainIds)
    }

    /**
     * Sends a request with the opaque-error boundary: a network failure is logged as
     * a constant-message event (no URL/body attributes) and surfaces as the single
     * opaque provider error; a non-2xx response is mapped by [mapError]. Returns the
     * bounded body of a successful response for [decode].
     */
    private suspend fun send(
        operation: String,
        block: suspend () -> HttpResponse,
    ): String {
        // Any exception from block becomes PROVIDER_UNAVAILABLE with the original kept as cause;
        // only the operation name is logged.
        val response =
            try {
                block()
            } catch (e: Exception) {
                logger.warn("team_admin_network_failure", "operation" to operation)
                throw TeamAdminException(
                    TeamAdminErrorCode.PROVIDER_UNAVAILABLE,
                    "team admin network failure",
                    cause = e,
                )
            }
        // The body is read before the status is checked so that mapError can parse error bodies,
        // and so that an oversized error body is rejected the same way as a successful one.
        val body = readBodyBounded(operation, response)
        if (response.status.isSuccess()) return body
        throw mapError(operation, response, body)
    }

    /**
     * Reads the response body bounded to 4 MiB via a streaming channel. A body
     * larger than the bound is detected and rejected after reading at most one
     * byte past it.
     */
    private suspend fun readBodyBounded(operation: String, response: HttpResponse): String {
        // Reading up to capped + 1 bytes tells a body of exactly 4,194,304 bytes, which is
        // accepted, from a larger one, which yields 4,194,305 bytes and is rejected, without
        // reading the rest of the stream.
        val capped = 4L * 1024L * 1024L
        val bytes = response.bodyAsChannel().readRemaining(capped + 1).readByteArray()
        if (bytes.size > capped) {
            logger.warn("team_admin_oversized_response", "operation" to operation)
            throw TeamAdminException(
                TeamAdminErrorCode.RESPONSE_INVALID,
                "team admin response too large",
            )
        }
        // decodeToString reads the bytes as UTF-8 and replaces malformed sequences rather than
        // throwing.
        return bytes.decodeToString()
    }

    /**
     * Builds the exception for a non-2xx response and returns it; send is the one that throws it.
     * The error body is parsed on a best-effort basis, and a body that does not parse leaves error
     * null.
     */
    private fun mapError(
        operation: String,
        response: HttpResponse,
        body: String,
    ): TeamAdminException {
        val error = try {
            TeamSetupWire.json.decodeFromString(TeamSetupWire.ErrorBodyDto.serializer(), body)
        } catch (e: Exception) {
            null
        }
        // Server failures and retryable rejections are reported as a provider outage.
        val code = when {
            (response.status.value >= SERVER_ERROR_START) -> TeamAdminErrorCode.PROVIDER_UNAVAILABLE
            (error?.retryable == true) -> TeamAdminErrorCode.PROVIDER_UNAVAILABLE
            else -> terminalCode(error?.code)
        }
        // For example, a 403 with code ROLE_FORBIDDEN and retryable false maps to ROLE_FORBIDDEN,
        // while the same body with status 503 maps to PROVIDER_UNAVAILABLE because the status is
        // checked first. The log records status and backend code but not the body.
        logger.warn("team_admin_rejected", "operation" to operation, "code" to code.name, "status" to response.status.value, "error" to error?.code)
        return TeamAdminException(code, "team admin request rejected", response.status.value)
    }

    /**
     * Folds backend error codes into the client's codes: four token and session codes collapse to
     * AUTH_REJECTED, CURSOR_INVALID becomes REQUEST_INVALID, and a null or unlisted code becomes
     * UNKNOWN.
     */
    private fun terminalCode(
        backendCode: String?,
    ): TeamAdminErrorCode {
        return when (backendCode) {
            "AUTH_REJECTED", "TOKEN_INVALID", "TOKEN_EXPIRED", "SESSION_SIGNATURE_INVALID" -> TeamAdminErrorCode.AUTH_REJECTED
            "REQUEST_INVALID", "CURSOR_INVALID" -> TeamAdminErrorCode.REQUEST_INVALID
            "ROLE_FORBIDDEN" -> TeamAdminErrorCode.ROLE_FORBIDDEN
            "COMMERCIAL_READ_ONLY" -> TeamAdminErrorCode.COMMERCIAL_READ_ONLY
            "SEAT_CAPACITY_EXHAUSTED" -> TeamAdminErrorCode.SEAT_CAPACITY_EXHAUSTED
            "INVITATION_DUPLICATE" -> TeamAdminErrorCode.INVITATION_DUPLICATE
            "REVOCATION_DISABLED" -> TeamAdminErrorCode.REVOCATION_DISABLED
            "NOT_FOUND" -> TeamAdminErrorCode.NOT_FOUND
            "BRAIN_NOT_FOUND" -> TeamAdminErrorCode.BRAIN_NOT_FOUND
            "LAST_BRAIN_MANAGER" -> TeamAdminErrorCode.LAST_BRAIN_MANAGER
            "AUTHZ_VERSION_STALE" -> TeamAdminErrorCode.AUTHZ_VERSION_STALE
            else -> TeamAdminErrorCode.UNKNOWN
        }
    }

    /**
     * Any parse failure, such as a missing required field or a wrong type, becomes
     * RESPONSE_INVALID with the parse exception as cause; the log records the operation name but
     * not the body.
     */
    private fun <T> decode(operation: String, serializer: DeserializationStrategy<T>, body: String): T {
        try {
            return TeamSetupWire.json.decodeFromString(serializer, body)
        } catch (e: Exception) {
            logger.warn("team_admin_malformed", "operation" to operation)
            throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "malformed team admin response", null, e)
        }
    }
    /**
     * Sets the Authorization header from the control token's raw value on each request it is
     * applied to.
     */
    private fun HttpRequestBuilder.bearer(token: TeamControlToken) { header("Authorization", "Bearer ${token.token}") }

    /**
     * Seat counts are copied into TeamSeatCounts in the order total, active, reserved, available.
     */
    private fun OverviewDto.toDomain(): TeamOverview {
        val role = TeamRole.entries.firstOrNull { it.name == this.role } ?: throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "unknown team role")
        return TeamOverview(organizationState, billingState, role, memberCount, TeamSeatCounts(seats.total, seats.active, seats.reserved, seats.available), revocationEnabled)
    }

    /**
     * revocationEnabled defaults to false, so a response without the field reads as revocation
     * disabled.
     */
    @Serializable
    private data class OverviewDto(val organizationState: String, val billingState: String, val role: String, val memberCount: Long, val seats: SeatsDto, val revocationEnabled: Boolean = false)

    /** Request body for removing a team member. */
    @Serializable private data class RemoveDto(val expectedMembershipVersion: Long)

    /** Response body describing the outcome of a member removal. */
    @Serializable private data class RemovalDto(
        val ok: Boolean,
        val reason: String? = null,
        val brainIds: List<String> = emptyList(),
        val membershipState: String? = null,
        val membershipVersion: Long? = null,
    )

    /**
     * All four counts are required; if one is missing, decode fails with RESPONSE_INVALID and the
     * whole overview is rejected.
     */
    @Serializable
    private data class SeatsDto(
        val total: Long,
        val active: Long,
        val reserved: Long,
        val available: Long,
    )

    /**
     * Unknown role names fall back to MEMBER, unknown seatConsumption falls back to NONE, and any
     * providerStatus other than SYNCED or FAILED becomes Pending, so one odd member does not fail
     * the page. A FAILED status without an error code carries "UNKNOWN".
     */
    private fun MemberDto.toDomain(): TeamMember = TeamMember(
        principalId = PrincipalId(principalId),
        verifiedEmail = verifiedEmail,
        role = com.dordatro.desktop.core.domain.team.TeamRole.entries
            .firstOrNull { it.name == role }
            ?: com.dordatro.desktop.core.domain.team.TeamRole.MEMBER,
        effectiveState =
            com.dordatro.desktop.core.domain.team.MembershipEffectiveState.fromWire(effectiveState),
        providerStatus = when (providerStatus) {
            "SYNCED" -> ProviderSyncStatus.Synced
            "FAILED" -> ProviderSyncStatus.Failed(providerErrorCode ?: "UNKNOWN")
            else -> ProviderSyncStatus.Pending
        },
        deviceCount = deviceCount,
        seatConsumption = com.dordatro.desktop.core.domain.team.SeatConsumption.entries
            .firstOrNull { it.name == seatConsumption }
            ?: com.dordatro.desktop.core.domain.team.SeatConsumption.NONE,
        memberId = memberId,
        membershipVersion = membershipVersion,
    )

    // { seats: {limit,used,reserved}, members[], nextBefore? }
    @Serializable
    private data class MembersPageDto(
        val seats: MemberSeatsDto,
        val members: List<MemberDto>,
        val nextBefore: String? = null,
    )

    /**
     * These seat fields are Int and map to limit, used and reserved, unlike the Long total,
     * active, reserved and available counts in SeatsDto.
     */
    @Serializable
    private data class MemberSeatsDto(
        val limit: Int,
        val used: Int,
        val reserved: Int,
    )

    // Carries one team member's fields for serialization.
    @Serializable
    private data class MemberDto(
        val memberId: String? = null,
        val membershipVersion: Long = 0,
        val principalId: String,
        val verifiedEmail: String,
        val role: String,
        val effectiveState: String,
        val providerStatus: String,
        val providerErrorCode: String? = null,
        val deviceCount: Int,
        val seatConsumption: String,
    )

    /**
     * A missing nextBefore decodes as null.
     */
    @Serializable
    private data class AuditPageDto(val events: List<AuditEventDto>, val nextBefore: String? = null)

    /**
     * Both counts default to 0, so an empty JSON object decodes.
     */
    @Serializable
    private data class RedriveDto(val brainOperations: Int = 0, val identityOperations: Int = 0)

    /**
     * eventId, eventType, severity, occurredAt and chainHash are required; actor, target and
     * reason may be absent and then become null.
     */
    @Serializable private data class AuditEventDto(
        val eventId: String,
        val eventType: String,
        val severity: String,
        val occurredAt: String,
        val actorPrincipalId: String? = null,
        val targetRef: String? = null,
        val reasonCode: String? = null,
        val chainHash: String,
    )
}
