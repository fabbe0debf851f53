/*
 * Drives the Team Members screen: it loads the member roster and the live invitations, merges them
 * with local form and confirmation state into one UI state, and runs the invite, revoke,
 * role-change and removal calls. Each change to the refresh counter restarts both loads, and every
 * mutation bumps it once its call ends. A mutation first updates the local state, then awaits its
 * repository call, then sets a plain-text notice. Failures from those calls are mapped to fixed
 * copy per error code, separately for each kind of action.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.data.team.TeamInvitationsRepository
import com.dordatro.desktop.core.data.team.TeamInvitationsResult
import com.dordatro.desktop.core.data.team.TeamMemberRemoval
import com.dordatro.desktop.core.data.team.TeamMemberRemovalRefusal
import com.dordatro.desktop.core.data.team.TeamMembersRepository
import com.dordatro.desktop.core.data.team.TeamMembersResult
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.team.TeamMember
import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.ui.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State for the Team Members tab: the member roster with its seat summary, the live
 * invitations, and the invite, revoke, role-change and removal actions. Every reload is
 * driven by [refresh]; the local form and confirmation state is folded in at the end.
 */
class TeamMembersViewModel(
            private val scope: CoroutineScope,
            internal val repository: TeamMembersRepository,
            internal val organizationId: OrganizationId,
            invitationsRepository: TeamInvitationsRepository? = null,
            // The caller's own role; only an Owner or Admin gets the admin affordances.
            currentRole: TeamRole = TeamRole.MEMBER,
            // Removal: the caller's own principal id and the revocation feature flag gate the
            // per-row remove affordance; the brain-name resolver turns blocking brain ids into
            // names on the refusal copy.
            private val currentPrincipalId: PrincipalId? = null,
            private val revocationEnabled: Boolean = false,
            private val grantScopeLabeler: suspend (List<BrainId>) -> List<String> = { ids -> ids.map { it.value } }) {

  // When this is null, the invitations load emits an empty Loaded list, and invite or revoke
  // return at once without a call.
  internal val invitations: TeamInvitationsRepository? = invitationsRepository

  // The invite, revoke and removal affordances are offered only when an invitations
  // repository exists and the caller is an Owner or Admin.
  internal val canAdminister: Boolean =
      invitations != null && (currentRole == TeamRole.OWNER || currentRole == TeamRole.ADMIN)

  // The value is only a change signal. A MutableStateFlow drops an equal value, so callers must
  // increment it. The initial 0 starts the first load of both flows.
  private val refresh = MutableStateFlow(0)

  // The local (non-load) state: the invite form, pending revoke and removal confirmations,
  // the plain-text follow-up of the last mutation and whether one is in flight.
  private data class LocalState(
              val invite: InviteFormUi = InviteFormUi(),
              val pendingRevoke: TeamInvitationRow? = null,
              val pendingRemoval: TeamMemberRow? = null,
              val notice: String? = null,
              val mutating: Boolean = false)

  // This is kept apart from the loads, so typing in the invite form or opening a confirmation
  // re-renders without triggering a reload.
  private val local = MutableStateFlow(LocalState())

  // The primary member read.
  internal sealed interface Roster {
        data object Loading : Roster

    data class Loaded(val snapshot: TeamMembersSnapshot) : Roster

    data object Error : Roster
  }

  // flatMapLatest cancels a members call still in flight when the counter moves again, so only the
  // newest reload can emit. Loading is emitted first on every reload, so the whole screen shows
  // Loading until the call returns.
  private val roster: Flow<Roster> =
      refresh.flatMapLatest {
        flow {
              emit(Roster.Loading)
              when (val result = repository.members(organizationId)) {
                is TeamMembersResult.Success -> emit(Roster.Loaded(result.snapshot))
                is TeamMembersResult.Unavailable -> emit(Roster.Error)
              }
            }
      }

  // With no repository this emits Loaded at once and never Loading. An invitations failure becomes
  // InvitationsUi.Error inside a loaded screen and does not hide the roster.
  private val invitationsUi: Flow<InvitationsUi> =
      refresh.flatMapLatest {
        flow {
          val repo = invitations
          if (repo == null) {
            emit(InvitationsUi.Loaded(emptyList()))
          } else {
            emit(InvitationsUi.Loading)
            when (val result = repo.invitations(organizationId)) {
              is TeamInvitationsResult.Success ->
                  emit(InvitationsUi.Loaded(result.invitations.map { it.toRow() }))
              is TeamInvitationsResult.Unavailable -> emit(InvitationsUi.Error)
            }
          }
        }
      }

  // combine emits only after roster, invitations and local state have each emitted once. The
  // roster alone decides between Loading, Error and Loaded. Eagerly starts collecting in scope at
  // construction, so the first load runs without any subscriber.
  val uiState: StateFlow<TeamMembersUiState> =
      combine(roster, invitationsUi, local) { members, invites, state ->
            when (members) {
              Roster.Loading -> TeamMembersUiState.Loading
              Roster.Error -> TeamMembersUiState.Error
              is Roster.Loaded ->
                  TeamMembersUiState.Loaded(
                          seatSummary = members.snapshot.seatSummary.toUi(),
                          members =
                              members.snapshot.members.map { it.toRow(::removable) },
                          canAdminister = canAdminister,
                          invitations = invites,
                          invite = state.invite,
                          pendingRevoke = state.pendingRevoke,
                          pendingRemoval = state.pendingRemoval,
                          notice = state.notice,
                          mutating = state.mutating)
            }
          }
          .stateIn(scope, SharingStarted.Eagerly, TeamMembersUiState.Loading)

  // Form edits, confirmation requests and cancellations update local state synchronously. Submit,
  // confirm and role changes launch coroutines in scope.
  fun onAction(action: TeamMembersAction) {
    when (action) {
      TeamMembersAction.Refresh -> refresh.update { it + 1 }
      is TeamMembersAction.InviteEmailChanged ->
          local.update { it.copy(invite = it.invite.copy(email = action.value, error = null)) }
      is TeamMembersAction.InviteRoleChanged ->
          local.update { it.copy(invite = it.invite.copy(role = action.role, error = null)) }
      TeamMembersAction.SubmitInvite -> scope.launch { submitInvite() }
      is TeamMembersAction.RequestRevoke ->
          local.update { local ->
            val loaded = uiState.value as? TeamMembersUiState.Loaded
            val row =
                (loaded?.invitations as? InvitationsUi.Loaded)
                    ?.invitations
                    ?.firstOrNull { it.key == action.invitationId }
            local.copy(pendingRevoke = row, notice = null)
          }
      TeamMembersAction.CancelRevoke ->
          local.update { it.copy(pendingRevoke = null) }
      TeamMembersAction.ConfirmRevoke -> scope.launch { confirmRevoke() }
      is TeamMembersAction.ChangeRole ->
          scope.launch { changeRole(action.memberId, action.desiredRole) }
      TeamMembersAction.DismissNotice ->
          local.update { it.copy(notice = null) }
      is TeamMembersAction.RequestRemove ->
          local.update { local ->
            val loaded = uiState.value as? TeamMembersUiState.Loaded
            val row =
                loaded?.members?.firstOrNull {
                  // Only a row that already offers removal can open a confirmation. For a
                  // non-removable or unknown id, pendingRemoval is cleared.
                  it.memberId == action.memberId && it.removeAvailable
                }
            local.copy(pendingRemoval = row, notice = null)
          }
      TeamMembersAction.CancelRemove ->
          local.update { it.copy(pendingRemoval = null) }
      TeamMembersAction.ConfirmRemove -> scope.launch { confirmRemove() }
    }
  }

  // The confirmation is cleared and mutating is set before the suspending call. The notice is
  // written and the list reloaded afterwards, whether the server removed, refused or threw.
  private suspend fun confirmRemove() {
    val target = local.value.pendingRemoval ?: return
    val memberId = target.memberId ?: return
    // While another mutation is in flight, a confirm does nothing and the pending row stays open.
    if (local.value.mutating) return
    local.update { it.copy(pendingRemoval = null, notice = null, mutating = true) }
    val notice: String =
        try {
          // The row's membershipVersion goes to the server, which can refuse with VERSION_CONFLICT
          // if the member changed since the list was loaded.
          when (val outcome =
              repository.remove(organizationId, memberId, target.membershipVersion)) {
            is TeamMemberRemoval.Removed -> Strings.teamMemberRemoved(target.email)
            is TeamMemberRemoval.Refused -> outcome.toCopy(target.email)
          }
        } catch (failure: TeamAdminException) {
          // Only TeamAdminException is mapped to copy here. Refused outcomes arrive as values, not
          // exceptions.
          failure.code.toRemoveCopy()
        }
    local.update { it.copy(notice = notice, mutating = false) }
    // This runs after the notice is set, so the reloaded roster reflects the removal or shows why
    // nothing changed.
    refresh.update { it + 1 }
  }

  // A refusal is ordinary policy, not a fault: the surface explains why the list did not
  // change. Every refusal reason has plain copy.
  private suspend fun TeamMemberRemoval.Refused.toCopy(email: String): String =
      when (reason) {
        TeamMemberRemovalRefusal.LAST_BRAIN_MANAGER ->
            Strings.teamRemoveLastManager(email, grantScopeLabeler(brainIds.map(::BrainId)))
        TeamMemberRemovalRefusal.LAST_SCREEN_AUTHORITY ->
            Strings.teamRemoveLastScreenAuthority(email)
        TeamMemberRemovalRefusal.VERSION_CONFLICT ->
            "The member list changed. Review it and try again."
        TeamMemberRemovalRefusal.ACTOR_NOT_AUTHORIZED ->
            "Only a Team Owner or Admin can remove members."
        TeamMemberRemovalRefusal.TARGET_IS_OWNER -> "The Team Owner cannot be removed."
        TeamMemberRemovalRefusal.TARGET_NOT_REMOVABLE ->
            "This member cannot be removed right now."
        TeamMemberRemovalRefusal.MEMBER_NOT_FOUND ->
            "This member is no longer in the Team."
        TeamMemberRemovalRefusal.REVOCATION_DISABLED ->
            "Removing members is not switched on yet."
        TeamMemberRemovalRefusal.ORG_POLICY_MISSING ->
            "Dordatro could not remove this member. Nothing was changed."
      }

  // Codes without their own branch share the same fallback copy as an ORG_POLICY_MISSING refusal.
  private fun TeamAdminErrorCode.toRemoveCopy(): String =
      when (this) {
        TeamAdminErrorCode.AUTHZ_VERSION_STALE -> "The member list changed. Review it and try again."
        TeamAdminErrorCode.ROLE_FORBIDDEN -> "Only a Team Owner or Admin can remove members."
        TeamAdminErrorCode.REVOCATION_DISABLED -> "Removing members is not switched on yet."
        TeamAdminErrorCode.NOT_FOUND -> "This member is no longer in the Team."
        TeamAdminErrorCode.PROVIDER_UNAVAILABLE ->
            "The Team service could not be reached. Nothing was sent; try again."
        else -> "Dordatro could not remove this member. Nothing was changed."
      }

  // A member row offers removal only with the flag on, a caller able to administer, a
  // concrete row (id + version), a target that is not the owner, never the caller's own
  // row, and a lifecycle state that can still be removed.
  internal fun removable(member: TeamMember): Boolean =
      canAdminister &&
          revocationEnabled &&
          currentPrincipalId != null &&
          member.memberId != null &&
          member.membershipVersion >= 1L &&
          member.role != TeamRole.OWNER &&
          member.principalId != currentPrincipalId &&
          member.effectiveState in REMOVABLE_STATES

  // The form is read once here, so the role sent and the role kept afterwards are the ones chosen
  // when submit ran.
  private suspend fun submitInvite() {
    val repo = invitations ?: return
    val form = local.value.invite
    val address = form.email.trim()
    // A blank address or an invite already in flight sends nothing.
    if (address.isEmpty() || form.submitting) return
    // The submitting flag is set before the network call, so a repeated SubmitInvite returns at
    // the guard above until this attempt finishes.
    local.update { it.copy(invite = it.invite.copy(submitting = true, error = null), notice = null) }
    try {
      val created = repo.invite(organizationId, address, form.role)
      // The new pending row appears after the refresh; confirm the invitation and clear
      // the form, keeping the chosen role.
      local.update {
        // The form is replaced by a fresh InviteFormUi carrying the chosen role, and the notice
        // uses the email the server returned.
        it.copy(
            invite = InviteFormUi(role = form.role),
            notice = Strings.teamInviteSent(created.email))
      }
      refresh.update { it + 1 }
    } catch (failure: TeamAdminException) {
      // A duplicate is not a fault: a live invitation for this address already exists.
      // Surface it as a notice and refresh so the existing pending row is visible.
      if (failure.code == TeamAdminErrorCode.INVITATION_DUPLICATE) {
        local.update {
          it.copy(
              invite = it.invite.copy(submitting = false),
              notice =
                  "An invitation for this address is already live, so it was not sent " +
                      "again.")
        }
        refresh.update { it + 1 }
      } else {
        // Other failures stay on the form as an inline error, and the list is not reloaded.
        local.update {
          it.copy(invite = it.invite.copy(submitting = false, error = failure.code.inviteCopy()))
        }
      }
    }
  }

  // Unlike removal, this does not check mutating first. It relies on the pending revoke being
  // cleared before the call.
  private suspend fun confirmRevoke() {
    val repo = invitations ?: return
    val target = local.value.pendingRevoke ?: return
    local.update { it.copy(pendingRevoke = null, notice = null, mutating = true) }
    try {
      // This sends target.key, the invitation key from the confirmed row, to the server.
      val result = repo.revoke(organizationId, target.key)
      // Idempotent either way: an already-ended invitation is a no-op the server
      // confirmed, not an error here.
      val notice = if (result.changed) {
        "Invitation revoked. The seat is released."
      } else {
        "That invitation had already ended; nothing changed."
      }
      local.update { it.copy(mutating = false, notice = notice) }
    } catch (failure: TeamAdminException) {
      local.update { it.copy(mutating = false, notice = failure.code.revokeCopy()) }
    }
    // The reload runs after both success and failure, so an ended or revoked invitation drops out
    // of the list.
    refresh.update { it + 1 }
  }

  private suspend fun changeRole(memberId: String, desiredRole: TeamRole) {
    // The row is found in the displayed state and must still allow a role change. If the screen is
    // not loaded or the member is gone, nothing is sent.
    val members = (uiState.value as? TeamMembersUiState.Loaded)?.members ?: return
    val row = members.firstOrNull { it.memberId == memberId } ?: return
    if (!row.roleChangeAvailable || local.value.mutating) return
    local.update { it.copy(mutating = true, notice = null) }
    try {
      val changed =
          repository.changeRole(
              organizationId,
              memberId,
              desiredRole,
              row.membershipVersion)
      // The refreshed roster carries the new role and version; the notice names it.
      local.update {
        it.copy(
            mutating = false,
            notice = Strings.teamRoleChanged(row.email, roleLabel(changed.role)))
      }
    } catch (failure: TeamAdminException) {
      local.update { it.copy(mutating = false, notice = failure.code.roleChangeCopy()) }
    }
    // This reload after a failure is what makes the stale-version copy's "Reloaded." hold.
    refresh.update { it + 1 }
  }

  // Role-change failures surface as a notice, not on a form, and any unlisted code gets the
  // generic copy.
  private fun TeamAdminErrorCode.roleChangeCopy(): String =
      when (this) {
        TeamAdminErrorCode.AUTHZ_VERSION_STALE ->
            "This member changed on the server since you loaded the list. Reloaded." +
                " Try again."
        TeamAdminErrorCode.ROLE_FORBIDDEN -> "You cannot assign that role."
        TeamAdminErrorCode.COMMERCIAL_READ_ONLY ->
            "This Team is read-only right now (billing), so no seat can be reserved."
        TeamAdminErrorCode.PROVIDER_UNAVAILABLE ->
            "The Team service could not be reached. Nothing was sent; try again."
        else -> "The role could not be changed."
      }

  private fun TeamAdminErrorCode.inviteCopy(): String =
      when (this) {
        // For invites, a stale version is treated like a rejected session, so both codes ask the
        // caller to reopen the workspace.
        TeamAdminErrorCode.AUTHZ_VERSION_STALE,
        TeamAdminErrorCode.AUTH_REJECTED ->
            "Your Team session needs to be re-established. Reopen the Team workspace" +
                " and try again."
        TeamAdminErrorCode.ROLE_FORBIDDEN ->
            "Only a Team Owner or Admin can manage invitations."
        TeamAdminErrorCode.PROVIDER_UNAVAILABLE ->
            "The Team service could not be reached. Nothing was sent; try again."
        TeamAdminErrorCode.SEAT_CAPACITY_EXHAUSTED ->
            "No seat is available. Free a seat or add seats before inviting."
        TeamAdminErrorCode.COMMERCIAL_READ_ONLY ->
            "This Team is read-only right now (billing), so no seat can be reserved."
        // The address is trimmed before sending, but its format is checked only by the server,
        // which reports REQUEST_INVALID.
        TeamAdminErrorCode.REQUEST_INVALID -> "Enter one valid e-mail address."
        else -> "The invitation could not be sent."
      }

  private fun TeamAdminErrorCode.revokeCopy(): String =
      when (this) {
        TeamAdminErrorCode.ROLE_FORBIDDEN ->
            "Only a Team Owner or Admin can manage invitations."
        // NOT_FOUND gets the same copy as a revoke the server confirmed as unchanged, so both read
        // as already ended.
        TeamAdminErrorCode.NOT_FOUND ->
            "That invitation had already ended; nothing changed."
        TeamAdminErrorCode.PROVIDER_UNAVAILABLE ->
            "The Team service could not be reached. Nothing was sent; try again."
        else -> "The invitation could not be revoked."
      }
}
