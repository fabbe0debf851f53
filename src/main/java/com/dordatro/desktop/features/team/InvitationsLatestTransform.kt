/*
 * Builds the invitations stream for a collector. With admin rights and an invitations repository,
 * the organization's invitations go through InvitationsMapFlow with start and error handlers
 * attached; otherwise one NotAuthorized value is emitted.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.TeamInvitationsRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

internal class InvitationsLatestTransform(private val model: TeamMembersViewModel) {
    suspend fun invoke(collector: FlowCollector<InvitationsUi>, it: Int) {
        // Read once into a local so the null check and the later observeInvitations call use the
        // same repository.
        val repo: TeamInvitationsRepository? = model.invitations
        collector.emitAll(
            if (model.canAdminister && repo != null) {
                InvitationsMapFlow(repo.observeInvitations(model.organizationId))
                    .onStart(invitationsUiOnStart())
                    .catch(invitationsUiCatch())
            } else {
                flowOf(InvitationsUi.NotAuthorized)
            },
        )
    }
}
