/*
 * Lists, creates and revokes team invitations through the admin endpoint for the single
 * organization named by the binding. Each call first checks that the requested organization
 * matches the binding, then gets a control token from the control session and passes it to the
 * endpoint.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.team.TeamInvitation
import com.dordatro.desktop.core.domain.team.TeamInvitationsSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Reads and writes team invitations through the admin endpoint, using a control token
 * obtained from the control session for the bound organization.
 */
class EndpointTeamInvitationsRepository(
    private val binding: TeamSessionBinding,
    private val controlSession: TeamControlSession,
    private val endpoint: TeamAdminEndpoint,
    private val clientRequestId: () -> String = { UUID.randomUUID().toString() },
) : TeamInvitationsRepository {

    // The flow is cold, so each collection fetches every page again and emits exactly one snapshot
    // after paging ends, even when no invitations come back.
    override fun observeInvitations(organizationId: OrganizationId): Flow<TeamInvitationsSnapshot> = flow {
        requireBinding(organizationId)
        val invitations = mutableListOf<TeamInvitation>()
        var before: String? = null
        var pages = 0
        // Follows the "before" cursor until the last page or the page cap is reached.
        while (pages < MAX_PAGES) {
            // A control token is requested again for every page rather than once for the whole
            // listing.
            val page = endpoint.invitations(
                controlToken = controlSession.controlToken(binding),
                limit = PAGE_SIZE,
                before = before,
            )
            invitations += page.invitations
            // A null cursor ends the loop before the counter goes up; otherwise at most 100 pages
            // of up to 100 items (10,000 invitations) are collected.
            before = page.nextBefore ?: break
            pages++
        }
        emit(TeamInvitationsSnapshot(invitations))
    }

    override suspend fun invite(organizationId: OrganizationId, email: String, role: TeamRole): TeamInvitationCreated {
        requireBinding(organizationId)
        val token = controlSession.controlToken(binding)
        // Each invite call gets a new id from the supplier, which by default is a random UUID
        // string.
        val createRequestId = clientRequestId()
        return endpoint.createInvitation(
            controlToken = token,
            email = email,
            role = role,
            clientRequestId = createRequestId,
        )
    }

    override suspend fun revoke(organizationId: OrganizationId, invitationId: String): TeamInvitationRevoked {
        requireBinding(organizationId)
        return endpoint.revokeInvitation(
            controlToken = controlSession.controlToken(binding),
            invitationId = invitationId,
        )
    }

    private fun requireBinding(organizationId: OrganizationId) {
        // A mismatch throws IllegalArgumentException before any token is requested or any endpoint
        // call is made.
        require(organizationId == binding.organizationId) { "organization mismatch" }
    }

    private companion object {
        const val PAGE_SIZE = 100
        const val MAX_PAGES = 100
    }
}
