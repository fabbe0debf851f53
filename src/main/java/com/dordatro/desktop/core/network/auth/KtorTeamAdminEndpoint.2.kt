package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamInvitationCreated
import com.dordatro.desktop.core.data.team.TeamMembersWirePage
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class KtorTeamAdminEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamAdminEndpoint {

    override suspend fun members(
        controlToken: TeamControlToken,
        limit: Int,
        before: String?,
    ): TeamMembersWirePage {
        // The label "team_members" is repeated in decode below; keep the two the same.
        val body = send("team_members") {
            httpClient.get("$baseUrl/v1/team/members") {
                bearer(controlToken)
                // The limit is sent exactly as given; no range is enforced here.
                parameter("limit", limit)
                // On the first page the cursor is left out entirely rather than sent as an empty
                // value.
                if (before != null) parameter("before", before)
            }
        }

        val dto = decode("team_members", MembersPageDto.serializer(), body)
        // Arguments are positional: seat limit, used and reserved must stay in this order, because
        // swapping two Ints would still compile.
        return TeamMembersWirePage(
            dto.seats.limit,
            dto.seats.used,
            dto.seats.reserved,
            dto.members.map { it.toDomain() },
            dto.nextBefore,
        )
    }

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

    private companion object
}
