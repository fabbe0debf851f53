package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.TeamMember
import kotlinx.serialization.Serializable

// This file shows part of KtorTeamAdminEndpoint: the seat counts DTO and the conversion of a member DTO into the domain member.
// Used here, declared in other parts:
//   private class MemberDto
class KtorTeamAdminEndpoint(
) : TeamAdminEndpoint {

    /**
     * No property has a default, so kotlinx.serialization rejects a payload missing any of these
     * counts.
     */
    @Serializable
    private data class SeatsDto(
        val total: Long,
        val active: Long,
        val reserved: Long,
        val available: Long,
    )

    /**
     * Wire values are matched case-sensitively against enum names, so an unknown or differently
     * cased role becomes MEMBER and an unknown seat consumption becomes NONE. Any provider status
     * other than SYNCED or FAILED, including null, maps to Pending, and FAILED without an error
     * code carries "UNKNOWN".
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
        membershipId = memberId,
        membershipVersion = membershipVersion,
    )

    private companion object

}
