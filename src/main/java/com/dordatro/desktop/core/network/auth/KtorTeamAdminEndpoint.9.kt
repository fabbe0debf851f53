package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import kotlinx.serialization.Serializable

/**
 * The nextBefore field defaults to null, so a members page without that key still decodes.
 */
class KtorTeamAdminEndpoint : TeamAdminEndpoint {

    // { seats: {limit,used,reserved}, members[], nextBefore? }
    @Serializable
    private data class MembersPageDto(
        val seats: MemberSeatsDto,
        val members: List<MemberDto>,
        val nextBefore: String? = null,
    )

    /**
     * All three counts have no default, so decoding fails if the payload omits any of them.
     */
    @Serializable
    private data class MemberSeatsDto(
        val limit: Int,
        val used: Int,
        val reserved: Int,
    )

    private companion object
}
