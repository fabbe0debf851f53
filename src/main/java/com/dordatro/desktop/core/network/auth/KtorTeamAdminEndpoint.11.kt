package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import kotlinx.serialization.Serializable

// Serializable DTOs for the audit page and the redrive counts.
class KtorTeamAdminEndpoint : TeamAdminEndpoint {

    private companion object

    /**
     * A missing nextBefore field decodes as null, since it has a default.
     */
    @Serializable
    private data class AuditPageDto(val events: List<AuditEventDto>, val nextBefore: String? = null)

    /**
     * Either count decodes as zero when its field is absent.
     */
    @Serializable
    private data class RedriveDto(val brainOperations: Int = 0, val identityOperations: Int = 0)

}
