/*
 * Converts team-admin invitation and role-change traffic between JSON strings and domain types.
 * Request bodies are encoded with the shared TeamSetupWire.json instance, and response DTOs are
 * mapped to domain objects field by field. Lenient fallbacks handle unknown role and
 * provider-status strings. A timestamp that fails to parse logs a warning tagged with the
 * operation and throws TeamAdminException with RESPONSE_INVALID, so no domain object is produced.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.data.team.TeamInvitationCreated
import com.dordatro.desktop.core.domain.team.InvitationStatus
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.TeamInvitation
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.logging.Logger
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable

internal object TeamAdminInvitationWire {
    /**
     * role holds the TeamRole enum name exactly as createBody writes it.
     */
    @Serializable data class CreateInvitationDto(val email: String, val role: String, val clientRequestId: String)
    @Serializable data class SeatsDto(val limit: Int, val used: Int, val reserved: Int)
    @Serializable data class InvitationCreatedDto(
        val invitationId: String, val status: String, val email: String, val role: String,
        val expiresAt: String, val seats: SeatsDto,
    )
    /**
     * nextBefore may be absent from the JSON and then decodes as null.
     */
    @Serializable data class InvitationsPageDto(val invitations: List<InvitationDto>, val nextBefore: String? = null)
    @Serializable data class InvitationDto(
        val invitationId: String, val email: String, val role: String, val status: String,
        val providerStatus: String, val providerErrorCode: String? = null, val createdAt: String, val expiresAt: String,
    )
    @Serializable data class InvitationRevokedDto(val invitationId: String, val status: String, val changed: Boolean)
    @Serializable data class RoleChangeDto(val desiredRole: String, val expectedMembershipVersion: Long)
    @Serializable data class RoleChangedDto(val memberId: String, val role: String, val membershipVersion: Long)

    fun createBody(email: String, role: TeamRole, clientRequestId: String): String =
        TeamSetupWire.json.encodeToString(
            CreateInvitationDto.serializer(),
            CreateInvitationDto(email, role.name, clientRequestId),
        )

    /**
     * Sends the role by enum name together with the caller's expected membership version.
     */
    fun roleChangeBody(desiredRole: TeamRole, expectedMembershipVersion: Long): String =
        TeamSetupWire.json.encodeToString(
            RoleChangeDto.serializer(),
            RoleChangeDto(desiredRole.name, expectedMembershipVersion),
        )

    /**
     * Seat counts are copied unchecked, and an unparseable expiresAt throws instead of returning a
     * partial object.
     */
    fun toDomain(logger: Logger, dto: InvitationCreatedDto): TeamInvitationCreated = TeamInvitationCreated(
        invitationId = dto.invitationId,
        email = dto.email,
        role = roleOrLeast(dto.role),
        expiresAt = instant(logger, "team_invitation_create", dto.expiresAt),
        seatLimit = dto.seats.limit,
        seatsUsed = dto.seats.used,
        seatsReserved = dto.seats.reserved,
    )

    fun toDomain(logger: Logger, dto: InvitationDto): TeamInvitation = TeamInvitation(
        invitationId = dto.invitationId,
        email = dto.email,
        role = roleOrLeast(dto.role),
        status = InvitationStatus.fromWire(dto.status),
        providerStatus = when (dto.providerStatus) {
            "SYNCED" -> ProviderSyncStatus.Synced
            "FAILED" -> ProviderSyncStatus.Failed(dto.providerErrorCode ?: "UNKNOWN")
            else -> ProviderSyncStatus.Pending
        },
        createdAt = instant(logger, "team_invitations", dto.createdAt),
        expiresAt = instant(logger, "team_invitations", dto.expiresAt),
    )

    // Unknown role names fall back to the least privileged role.
    private fun roleOrLeast(value: String) = TeamRole.entries.firstOrNull { it.name == value } ?: TeamRole.MEMBER

    /**
     * Instant.parse expects an ISO-8601 instant, so a date-only string lands in the catch.
     */
    private fun instant(logger: Logger, operation: String, raw: String): Instant = try {
        Instant.parse(raw)
    } catch (error: DateTimeParseException) {
        logger.warn("team_admin_malformed", "operation" to operation)
        throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "malformed timestamp", cause = error)
    }
}
