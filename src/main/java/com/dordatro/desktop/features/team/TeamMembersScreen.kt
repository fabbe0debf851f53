/*
 * Renders the team members screen from a TeamMembersUiState and never changes that state itself:
 * every button, menu item and dialog sends a TeamMembersAction through onAction, and the caller
 * supplies the next state. TeamMembersScreen picks the loading, error or loaded body inside a
 * scaffold and, once loaded, adds the revoke and removal confirmations. LoadedContent stacks the
 * notice, roster, invitations, seat meter and invite form in order. Roster splits members into
 * attention, settled and removed lists, built row by row through MemberRow and MemberActions. The
 * canAdminister and mutating flags from the state decide whether roster and invitation controls
 * are offered.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AdminRow
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.Disclosure
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.ui.components.PageColumn
import com.dordatro.desktop.ui.components.PullDownButton
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Team Members - the member roster, member records, roles, and the seat
 * summary. Members without admin rights get the same view read-only.
 */
@Composable
fun TeamMembersScreen(
    state: TeamMembersUiState,
    onAction: (TeamMembersAction) -> Unit = {},
) {
    // The safe cast gives null for Loading and Error, so the subtitle and both confirmation
    // dialogs exist only for loaded data.
    val loaded = state as? TeamMembersUiState.Loaded
    ScreenScaffold(
        title = "Team Members",
        subtitle = loaded?.let {
            // The pending invite count is zero whenever invitations is not the Loaded variant, so
            // the subtitle still renders while invitations are unavailable.
            Strings.teamMembersLine(
                members = it.current.size,
                needsAttention = it.needsAttention.size,
                pendingInvites = (it.invitations as? InvitationsUi.Loaded)?.live?.size ?: 0,
            )
        },
        titleRole = TextRole.Display,
    ) {
        when (state) {
            TeamMembersUiState.Loading -> LoadingState("Loading members\u2026")

            // The retry lambda is remembered with onAction as its key, so the same instance is
            // reused across recompositions until onAction changes.
            TeamMembersUiState.Error -> StatusLine(
                kind = StatusKind.Error,
                text = "The member list is managed by your team's servers " +
                    "and could not be reached. Nothing on this device " +
                    "changed. Try again.",
                actionLabel = "Try Again",
                onAction = remember(onAction) {
                    { onAction(TeamMembersAction.Refresh) }
                },
            )

            is TeamMembersUiState.Loaded -> LoadedContent(state, onAction)
        }
    }
    // The dialogs are composed after the scaffold, outside its content. If both pending values are
    // set, both dialogs are composed, revoke first.
    loaded?.pendingRevoke?.let { RevokeConfirmation(it, onAction) }
    loaded?.pendingRemoval?.let { RemoveConfirmation(it, onAction) }
}

@Composable
private fun RemoveConfirmation(
    pending: TeamMemberRow,
    onAction: (TeamMembersAction) -> Unit,
) {
    // Dismissing and Cancel both send CancelRemove. The dialog stays until the caller clears
    // pendingRemoval in a new state.
    AppDialog(
        title = Strings.teamRemoveConfirmTitle(pending.email),
        onDismiss = remember(onAction) { { onAction(TeamMembersAction.CancelRemove) } },
        confirm = DialogAction(
            label = "Remove from Team",
            onClick = remember(onAction) { { onAction(TeamMembersAction.ConfirmRemove) } },
        ),
        dismiss = DialogAction(
            label = "Cancel",
            onClick = remember(onAction) { { onAction(TeamMembersAction.CancelRemove) } },
        ),
        destructive = true,
    ) {
        AppText(text = Strings.teamRemoveConfirmBody)
    }
}

@Composable
private fun LoadedContent(
    state: TeamMembersUiState.Loaded,
    onAction: (TeamMembersAction) -> Unit,
) {
    PageColumn(spacing = DordatroSpacing.xxl) {
        // 1. Notice, shown until dismissed.
        state.notice?.let {
            StatusLine(
                kind = StatusKind.Info,
                text = it,
                actionLabel = "Dismiss",
                onAction = remember(onAction) { { onAction(TeamMembersAction.DismissNotice) } },
            )
        }

        // Mutation in flight, announced.
        if (state.mutating) {
            // Shown only while state.mutating is true. The same flag disables the roster and
            // invitation actions.
            LiveText("Working\u2026")
        }

        // 2. Roster.
        Roster(state, onAction)

        // 3. Invitations (administrators only).
        if (state.canAdminister) {
            // actionsEnabled follows the roster's rule: invitation actions are off while any
            // mutation is in flight.
            InvitationsSection(
                invitations = state.invitations,
                actionsEnabled = !state.mutating,
                onAction = onAction,
            )
        }

        // 4. Seat summary.
        FormGroup(title = "Seats") {
            SeatMeter(state.seatSummary)
        }

        // 5. Invite member.
        if (state.canAdminister) {
            // Only administrators get the invite form. The form receives state.invite but not the
            // mutating flag.
            InviteForm(state.invite, onAction)
        }
    }
}

@Composable
private fun SeatMeter(summary: SeatSummaryUi) {
    val sentence = Strings.teamSeatSummary(summary.used, summary.limit)
    val reserved = Strings.teamSeatReserved(summary.reserved)
    // A limit of zero or less also keeps the division below from dividing by zero.
    if (summary.limit <= 0) {
        // No known seat limit: state the used figure, no bar.
        AppText(sentence, role = TextRole.Title)
        return
    }
    // The fraction is clamped to 0..1, so 12 used of a limit of 10 gives 1.2, drawn as a full bar.
    // The caption leaves out the reserved text when reserved is 0.
    MeterRow(
        label = "Seats in use",
        value = Strings.teamSeatsMeterValue(summary.used, summary.limit),
        fraction = (summary.used.toFloat() / summary.limit).coerceIn(0f, 1f),
        modifier = Modifier.semantics {
            // The spoken description always includes the reserved text, even when reserved is 0
            // and the visible caption leaves it out.
            contentDescription = "$sentence, $reserved"
        },
        caption = if (summary.reserved == 0) sentence else "$sentence \u00b7 $reserved",
    )
}

@Composable
private fun Roster(
    state: TeamMembersUiState.Loaded,
    onAction: (TeamMembersAction) -> Unit,
) {
    // Actions are offered only to administrators and only while no mutation is running. Removed
    // members never get actions.
    val canAct = state.canAdminister && !state.mutating
    // Only members decides the empty state. If members is non-empty but all three sublists are
    // empty, the column renders nothing.
    if (state.members.isEmpty()) {
        EmptyState(
            title = "No members yet",
            body = "Invited members appear here once they are added to the team.",
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxl)) {
        // With attention items there are "Needs you" and "Settled" headings. Without them the
        // settled members appear under a single "Everyone" heading.
        if (state.needsAttention.isNotEmpty()) {
            MemberList("Needs you", state.needsAttention, canAct, onAction)
            if (state.settled.isNotEmpty()) {
                MemberList("Settled", state.settled, canAct, onAction)
            }
        } else if (state.settled.isNotEmpty()) {
            // Nothing needs attention: one list.
            MemberList("Everyone", state.settled, canAct, onAction)
        }
        if (state.removed.isNotEmpty()) {
            // Removed members: no actions, behind a disclosure.
            Disclosure(title = "Removed") {
                // actionable is false here, so removed rows get no action slot whatever their
                // availability flags say.
                MemberList(title = null, members = state.removed, actionable = false, onAction = onAction)
            }
        }
    }
}

@Composable
private fun MemberList(
    title: String?,
    members: List<TeamMemberRow>,
    actionable: Boolean,
    onAction: (TeamMembersAction) -> Unit,
) {
    FormGroup(title = title, contentSpacing = DordatroSpacing.xxs) {
        // Tinting alternates from index 0 (even rows tinted) and starts again for each list.
        members.forEachIndexed { index, member ->
            MemberRow(member, actionable, tinted = index % 2 == 0, onAction)
        }
    }
}

@Composable
private fun MemberRow(
    member: TeamMemberRow,
    actionable: Boolean,
    tinted: Boolean,
    onAction: (TeamMembersAction) -> Unit,
) {
    val role = roleLabel(member.role)
    val state = effectiveStateLabel(member.effectiveState)
    val devices = Strings.teamMemberDeviceCount(member.deviceCount)
    val seat = seatLabel(member.seatConsumption)
    val provider = providerLabel(member.providerStatus)
    // The row is announced as one sentence.
    val description = buildString {
        append(member.email)
        append(", ").append(role)
        append(", ").append(state)
        provider?.let { append(", ").append(it) }
        append(", ").append(devices)
        append(", ").append(seat)
    }
    // The action slot is null unless the row is actionable and either a role change or removal is
    // available, so MemberActions always has at least one action to offer.
    AdminRow(
        title = member.email,
        detail = "$role \u00b7 $devices \u00b7 $seat",
        support = supportLine(member),
        tinted = tinted,
        description = description,
        status = {
            StatusBadge(state, effectiveStateTone(member.effectiveState))
            provider?.let { StatusBadge(it, BadgeTone.Attention) }
        },
        action = if (actionable && (member.roleChangeAvailable || member.removeAvailable)) {
            { MemberActions(member, onAction) }
        } else {
            null
        },
    )
}

/**
 * The member's labelled identifier and any provider failure detail, for
 * rows that need attention. Null when there is nothing to add.
 */
private fun supportLine(member: TeamMemberRow): String? {
    // Rows that do not need attention get no support line. A row with neither a member ID nor
    // failure detail joins to an empty string, which ifEmpty turns into null.
    if (!member.needsAttention) return null
    val memberId = member.memberId?.let { "Member ID: $it" }
    val failure = providerFailureDetail(member.providerStatus)
    return listOfNotNull(memberId, failure).joinToString(" \u00b7 ").ifEmpty { null }
}

@Composable
private fun MemberActions(
    member: TeamMemberRow,
    onAction: (TeamMembersAction) -> Unit,
) {
    // Throws IllegalArgumentException when memberId is null. This is reached only for rows that
    // MemberRow has made actionable.
    val id = requireNotNull(member.memberId)
    // The role toggles: ADMIN becomes MEMBER, and any other role becomes ADMIN.
    val (label, target) = if (member.role == TeamRole.ADMIN) {
        "Make Member" to TeamRole.MEMBER
    } else {
        "Make Admin" to TeamRole.ADMIN
    }
    // Keyed on id and target, so a recomposed row for a different member or role gets a fresh
    // lambda rather than a stale one.
    val onChangeRole = remember(onAction, id, target) {
        { onAction(TeamMembersAction.ChangeRole(id, target)) }
    }
    // MemberRow calls this only when role change or removal is available, so without removal the
    // role change must be the available action.
    if (!member.removeAvailable) {
        // Role change is the only action: a plain button.
        AppButton(text = label, onClick = onChangeRole)
        return
    }
    // Otherwise a menu: the role item when available, and Remove.
    PullDownButton(
        label = "Actions",
        items = listOfNotNull(
            if (member.roleChangeAvailable) MenuItem(label, onClick = onChangeRole) else null,
            MenuItem(
                label = "Remove from Team\u2026",
                destructive = true,
                onClick = remember(onAction, id) {
                    { onAction(TeamMembersAction.RequestRemove(id)) }
                },
            ),
        ),
    )
}
