package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import kotlinx.serialization.Serializable

class KtorTeamAdminEndpoint : TeamAdminEndpoint {

    /**
     * Fields defaulting to null may be absent from the JSON, but a missing required field fails
     * decoding.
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

    private companion object
}
