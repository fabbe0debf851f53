package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import kotlinx.serialization.Serializable

/**
 * Decoding a MemberDto fails when any field without a default is absent; a missing memberId
 * becomes null and membershipVersion becomes 0.
 */
class KtorTeamAdminEndpoint(
) : TeamAdminEndpoint {

    private companion object {
    }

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

}
