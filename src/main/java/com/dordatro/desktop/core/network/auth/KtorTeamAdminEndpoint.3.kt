package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.data.team.TeamInvitationRevoked
import com.dordatro.desktop.core.data.team.TeamInvitationsWirePage
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter

// Team admin HTTP endpoint: lists team invitations and revokes them.
class KtorTeamAdminEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamAdminEndpoint {

    override suspend fun invitations(controlToken: TeamControlToken, limit: Int, before: String?): TeamInvitationsWirePage {
        val body = send(OP_INVITATIONS) {
            httpClient.get("$baseUrl/v1/team/invitations") {
                bearer(this, controlToken)
                parameter("limit", limit)
                // With no cursor the parameter is left out entirely, which requests the first
                // page; later pages pass the previous page's nextBefore here.
                if (before != null) parameter("before", before)
            }
        }
        val dto = decode(OP_INVITATIONS, TeamAdminInvitationWire.InvitationsPageDto.serializer(), body)
        return TeamInvitationsWirePage(dto.invitations.map { TeamAdminInvitationWire.toDomain(logger, it) }, dto.nextBefore)
    }

    override suspend fun revokeInvitation(controlToken: TeamControlToken, invitationId: String): TeamInvitationRevoked {
        val body = send(OP_REVOKE_INVITATION) {
            httpClient.delete("$baseUrl/v1/team/invitations/$invitationId") {
                bearer(this, controlToken)
            }
        }
        val dto = decode(OP_REVOKE_INVITATION, TeamAdminInvitationWire.InvitationRevokedDto.serializer(), body)
        // The server must echo back the invitation that was asked to be revoked.
        if (dto.invitationId != invitationId) {
            logger.warn("team_admin_malformed", "operation" to OP_REVOKE_INVITATION)
            // A mismatched id fails the whole call, so callers never receive a result naming a
            // different invitation. The warning carries only the operation name, not either id.
            throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "revoke echo out of scope")
        }
        return TeamInvitationRevoked(dto.invitationId, dto.changed)
    }

    private companion object {
        /**
         * These names go to send, decode and the warning log, so renaming one relabels that
         * operation in all three.
         */
        const val OP_INVITATIONS = "team_invitations"
        const val OP_REVOKE_INVITATION = "team_invitation_revoke"
    }

}
