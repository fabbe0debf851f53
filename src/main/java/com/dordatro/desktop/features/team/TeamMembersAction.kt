/*
 * Lists the intents the team members screen can send: refresh, invite editing and submission, role
 * changes, and two-step revoke and remove flows.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamRole

sealed interface TeamMembersAction {
    data object Refresh : TeamMembersAction
    data class InviteEmailChanged(val value: String) : TeamMembersAction
    data class InviteRoleChanged(val role: TeamRole) : TeamMembersAction
    data object SubmitInvite : TeamMembersAction
    /**
     * Confirm and cancel carry no id of their own, so they refer to the invitation named by this
     * request.
     */
    data class RequestRevoke(val invitationId: String) : TeamMembersAction
    data object ConfirmRevoke : TeamMembersAction
    data object CancelRevoke : TeamMembersAction
    /**
     * Carries the target role directly, with no request-and-confirm pair.
     */
    data class ChangeRole(val memberId: String, val desiredRole: TeamRole) : TeamMembersAction
    data class RequestRemove(val memberId: String) : TeamMembersAction
    data object ConfirmRemove : TeamMembersAction
    data object CancelRemove : TeamMembersAction
    data object DismissNotice : TeamMembersAction
}
