package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import kotlinx.serialization.Serializable

/**
 * Response fields other than ok have defaults, so kotlinx.serialization decodes a reply that omits
 * them to null or an empty list.
 */
internal class KtorTeamAdminEndpoint : TeamAdminEndpoint {

    private companion object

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

}
