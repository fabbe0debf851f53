package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.data.team.TeamMemberRoleChanged
import com.dordatro.desktop.core.data.team.TeamProviderRedrive
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart

class KtorTeamAdminEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamAdminEndpoint {

    private companion object

    // ---------- Team administration ----------

    override suspend fun redriveProviderOperations(controlToken: TeamControlToken): TeamProviderRedrive {
        val body = send("team_provider_redrive") {
            // This POST carries no body, only the bearer control token.
            httpClient.post("$baseUrl/v1/team/provider-operations/redrive") { bearer(controlToken) }
        }
        val dto = decode("team_provider_redrive", RedriveDto.serializer(), body)
        return TeamProviderRedrive(dto.brainOperations, dto.identityOperations)
    }

    override suspend fun changeMemberRole(
        controlToken: TeamControlToken,
        memberId: String,
        desiredRole: TeamRole,
        expectedMembershipVersion: Long,
    ): TeamMemberRoleChanged {
        val body = send("team_member_role_change") {
            // The member id is path-encoded so that slashes or other reserved characters stay
            // inside one path segment instead of changing the route.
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
            // Only the operation label is logged, not the member ids or the response body.
            logger.warn("team_admin_malformed", "operation" to "team_member_role_change")
            throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "role change echo out of scope")
        }
        // The role must match a TeamRole name exactly, including case. An unknown name fails as
        // RESPONSE_INVALID rather than falling back to a default role.
        return TeamMemberRoleChanged(
            memberId = dto.memberId,
            role = TeamRole.entries.firstOrNull { it.name == dto.role }
                ?: throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "unknown team role"),
            membershipVersion = dto.membershipVersion,
        )
    }

}
