/*
 * Renders the Team Brains admin screen from one state object and reports every user intent through
 * a single action callback; nothing here changes state directly. TeamBrainsScreen chooses the body
 * from the content state: a full-area error, a loading indicator, an empty state, or the grouped
 * list. BrainGroups places the rows in one lazy column. Each TeamBrainRow adds lifecycle badges
 * and an archive/delete menu, and when granting is permitted it adds a disclosure with the access
 * list, a member picker and one button per role. Removing access is a two-step flow: a row menu
 * asks for removal, and the confirmation dialog shows whenever the state carries a pending
 * removal.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AdminRow
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.Disclosure
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.PullDownButton
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.SectionHeading
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Team Brains: renders [TeamBrainsUiState] and forwards every user intent as a [TeamBrainsAction]
 * (create, archive / restore / delete, share with a member at a role, change or remove access).
 * The role a grant will carry is rendered as a plain text label, so the choice is never color-only.
 */
@Composable
fun TeamBrainsScreen(
    state: TeamBrainsUiState,
    onAction: (TeamBrainsAction) -> Unit,
) {
    // Loaded is a narrower condition than read. Empty counts as read but not loaded, so an empty
    // list gets no counts subtitle but still shows inline errors and the non-creator caption.
    val listLoaded = state.content == ContentState.Loaded
    val listRead = state.content != ContentState.Unknown
    // Scrolling is off for the scaffold because the Brain list is a LazyColumn that takes the
    // remaining height through weight(1f) and scrolls itself.
    ScreenScaffold(
        "Team Brains",
        subtitle = if (listLoaded) Strings.teamBrainsLine(
            state.brains.size,
            state.awaitingKeysCount,
            state.archivedCount,
        ) else null,
        titleRole = TextRole.Display,
        scrollable = false,
    ) {
        // The create row or its caption always sits above the status lines and the list.
        CreateOrWhoCan(state, listRead, onAction)

        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
            // The retry button is disabled while a mutation is in flight, like every other
            // mutating control here, so it cannot be fired twice.
            if (state.retryProvisioningOffered) {
                AppButton(
                    text = "Retry Stuck Provisioning",
                    onClick = { onAction(TeamBrainsAction.RetryStuckProvisioning) },
                    enabled = !state.mutating,
                )
            }
            // The notice shows whenever it is non-null, whatever the content state.
            state.notice?.let { LiveText(it) }
            // A refresh in flight over an already loaded list is named in a live line.
            if (listLoaded && state.loading) LiveText("Loading Team Brains…")
            // Once a list has been read the error shows inline; before that the full-area
            // StatusLine below carries it.
            if (listRead) {
                // This is the inline error path. The pre-load error path is the first branch of
                // the when below, so an error is never rendered in both places.
                state.error?.let {
                    LiveText(it, tone = ContentTone.Error)
                }
            }
        }

        when {
            // Branch order matters. The Unknown-with-error case must come before plain Unknown, or
            // the loading indicator would hide the error. For example, Unknown with error "Network
            // down" shows the StatusLine, and Unknown with a null error shows LoadingState.
            state.content == ContentState.Unknown && state.error != null ->
                StatusLine(StatusKind.Error, state.error)
            state.content == ContentState.Unknown ->
                LoadingState("Loading Team Brains…", modifier = Modifier.weight(1f))
            // The empty-state text depends on canCreate. Creators are pointed at the field above,
            // and everyone else is told how a shared Brain arrives.
            state.content == ContentState.Empty -> EmptyState(
                title = "No Team Brains yet",
                body = if (state.canCreate)
                    "Name a Brain in the field above and create it. Everyone you share it with " +
                    "can then ask questions of the documents it holds."
                else
                    "An Owner or Admin shares a Team Brain with you from this screen; it appears " +
                    "here and under Brains once its key reaches this device.",
            )
            else -> BrainGroups(state, Modifier.weight(1f), onAction)
        }
    }

    state.pendingAccessRemoval?.let { RemoveAccessConfirmation(it, onAction) }
}

@Composable
private fun BrainGroups(
    state: TeamBrainsUiState,
    modifier: Modifier,
    onAction: (TeamBrainsAction) -> Unit,
) {
    // When some Brains need attention the list splits into a "Needs you" lane and a "Settled" lane.
    // Every group rides one lazy column so a long Brain list never overflows.
    val split = state.needsAttention.isNotEmpty()
    // The lazy column receives the caller's weight modifier, so it fills the space left under the
    // header controls.
    LazyColumn(
        modifier = modifier.padding(top = DordatroSpacing.md),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        if (split) {
            // Heading keys are fixed strings, kept apart from the brainId keys of the rows,
            // because every key in one LazyColumn must be unique.
            item(key = HEADING_NEEDS_YOU) {
                SectionHeading(title = "Needs you")
            }
        }
        // Without a split, every Brain shows in one unheaded lane. With a split, the first lane
        // holds only needsAttention. For example, 5 Brains with 2 needing attention give: heading,
        // 2 rows, heading, 3 settled rows.
        val lane = if (split) state.needsAttention else state.brains
        // Tinting follows the split flag. It is true only for the Needs you lane, since the
        // unsplit case has an empty needsAttention and the settled lane passes false.
        itemsIndexed(lane, key = { _, brain -> brain.brainId }) { _, brain ->
            TeamBrainRow(
                brain = brain,
                grantTargets = state.grantTargets,
                grantTarget = state.grantTargetFor(brain.brainId),
                disabled = state.mutating,
                tinted = state.needsAttention.isNotEmpty(),
                onAction = onAction,
                access = state.access[brain.brainId],
            )
        }
        // The Settled heading is skipped when no settled Brains exist, so a split where every
        // Brain needs attention shows a single heading.
        if (split && state.settled.isNotEmpty()) {
            item(key = HEADING_SETTLED) { SectionHeading(title = "Settled") }
            itemsIndexed(state.settled, key = { _, brain -> brain.brainId }) { _, brain ->
                TeamBrainRow(
                    brain = brain,
                    grantTargets = state.grantTargets,
                    grantTarget = state.grantTargetFor(brain.brainId),
                    disabled = state.mutating,
                    tinted = false,
                    onAction = onAction,
                    access = state.access[brain.brainId],
                )
            }
        }
    }
}

@Composable
private fun CreateOrWhoCan(
    state: TeamBrainsUiState,
    listRead: Boolean,
    onAction: (TeamBrainsAction) -> Unit,
) {
    // A non-maintainer never sees a dead Create control, and the caption is dropped entirely
    // while no list has been read.
    if (state.canCreate) {
        // The create row is shown even before any list has been read, unlike the caption.
        CreateBrainRow(state, onAction)
    } else if (listRead) {
        AppText(
            "Only Owners and Admins can create Team Brains.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
    }
}

@Composable
private fun CreateBrainRow(state: TeamBrainsUiState, onAction: (TeamBrainsAction) -> Unit) {
    // A whitespace-only name such as "   " cannot be submitted, and neither can any name while a
    // mutation is running.
    val canSubmit = state.createName.isNotBlank() && !state.mutating
    FormGroup("New Team Brain") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppTextField(
                value = state.createName,
                onValueChange = { onAction(TeamBrainsAction.CreateNameChanged(it)) },
                modifier = Modifier.widthIn(max = DordatroSizes.dialogNarrow),
                label = "Brain name",
                // Return creates only through the same non-blank gate as the Create button.
                onSubmit = { if (canSubmit) onAction(TeamBrainsAction.Create) },
            )
            Spacer(Modifier.width(DordatroSpacing.sm))
            // The button's enabled flag uses the same canSubmit value as the Return handler, so
            // both paths are gated alike.
            AppButton(
                text = "Create Team Brain",
                onClick = { onAction(TeamBrainsAction.Create) },
                style = ButtonStyle.Primary,
                enabled = canSubmit,
            )
        }
    }
}

/** One Brain: wraps [AdminRow] with role/status adornments and a disclosure-gated grant section. */
@Composable
internal fun TeamBrainRow(
    brain: TeamBrainRowUi,
    grantTargets: List<TeamBrainGrantTargetUi>,
    grantTarget: String,
    disabled: Boolean,
    tinted: Boolean,
    onAction: (TeamBrainsAction) -> Unit,
    access: BrainAccessUi? = null,
) {
    // When the Brain has no role, the detail is null and the row shows no role text.
    val role = brain.role?.let(::roleLabel)
    // The status slot is never null. The lifecycle badge is always drawn, and the key-delivery
    // badge is added only while delivery is pending.
    val status: (@Composable () -> Unit)? = {
        StatusBadge(teamBrainLifecycleLabel(brain.lifecycle), teamBrainLifecycleTone(brain.lifecycle))
        if (brain.pendingKeyDelivery) {
            StatusBadge("Pending key delivery", BadgeTone.Attention)
        }
    }
    // The menu is null when neither archive nor delete is permitted, so the row gets no action
    // slot.
    val menu = brainMenu(brain, disabled, onAction)

    // Without grant permission the below section is null, and the row carries no disclosure at
    // all.
    val grant: (@Composable () -> Unit)? = if (brain.canGrant) {
        {
            // Only NORMAL-mode Brains list existing access before the share controls. Every other
            // mode shows just the picker and the role buttons.
            val managing = brain.source.mode == TeamBrainMode.NORMAL
            Disclosure(title = if (managing) "Who has access" else "Share with a teammate") {
                Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
                    if (managing) {
                        // Ask for the access list only once the disclosure is open.
                        LaunchedEffect(brain.brainId) {
                            // The effect is keyed on brainId, so it fires again only when the
                            // Brain changes or the effect leaves composition and comes back.
                            onAction(TeamBrainsAction.LoadAccess(brain.brainId))
                        }
                        // While the effect's request is outstanding, access is null or not Loaded,
                        // and AccessList shows its loading caption.
                        AccessList(brain.brainId, access, disabled, onAction)
                        AppText(
                            "Share with a member",
                            role = TextRole.Caption,
                            tone = ContentTone.Secondary,
                        )
                    }
                    GrantTargetPicker(
                        brainId = brain.brainId,
                        targets = grantTargets,
                        selectedMemberId = grantTarget,
                        disabled = disabled,
                        onAction = onAction,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One button is drawn per role in enum order. An empty grantTarget means
                        // no member is chosen, so every button stays disabled until the picker
                        // sets one.
                        for (grantRole in TeamBrainRole.entries) {
                            // The role asked for is the button's text, never its color alone.
                            AppButton(
                                text = roleLabel(grantRole),
                                onClick = {
                                    onAction(TeamBrainsAction.Grant(brain.brainId, grantRole))
                                },
                                enabled = grantTarget.isNotBlank() && !disabled,
                            )
                        }
                    }
                }
            }
        }
    } else null

    AdminRow(
        title = brain.name,
        detail = role,
        status = status,
        support = brain.statusHint,
        action = menu,
        below = grant,
        tinted = tinted,
    )
}

/**
 * The "who has access" list inside the grant disclosure: each grantee with their current role (or
 * access state) and the role changes and removal permitted for them, offered from a row menu.
 */
@Composable
private fun AccessList(
    brainId: BrainId,
    access: BrainAccessUi?,
    disabled: Boolean,
    onAction: (TeamBrainsAction) -> Unit,
) {
    when (access) {
        is BrainAccessUi.Loaded -> Column(
            modifier = Modifier.semantics { contentDescription = "Who has access" },
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        ) {
            // Each row shows the grantee label, a role or state badge, and a menu only when some
            // change is permitted.
            access.rows.forEach { person ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
                    AppText(person.label, modifier = Modifier.weight(1f))
                    // The badge shows the role when one is set and falls back to the access-state
                    // label. Only the ACTIVE state gets the neutral tone; every other state is
                    // marked for attention.
                    StatusBadge(
                        person.role?.let(::roleLabel) ?: teamBrainAccessLabel(person.accessState),
                        if (person.accessState == TeamBrainAccessState.ACTIVE) BadgeTone.Neutral else BadgeTone.Attention,
                    )
                    val items = buildList {
                        if (person.canChange) {
                            // The menu offers every role except the current one. A Reader sees
                            // Manager and Contributor, and a person with no role sees all three.
                            TeamBrainRole.entries
                                .filter { it != person.role }
                                .forEach { role ->
                                    add(
                                        MenuItem(roleLabel(role), {
                                            onAction(TeamBrainsAction.ChangeAccessRole(brainId, person.memberId, role))
                                        }),
                                    )
                                }
                        }
                        if (person.canRemove) {
                            add(
                                MenuItem("Remove Access…", {
                                    // This only asks for removal. The actual revocation waits for
                                    // ConfirmRemoveAccess from the dialog.
                                    onAction(TeamBrainsAction.RequestRemoveAccess(brainId, person.memberId))
                                }, destructive = true),
                            )
                        }
                    }
                    // When the person can neither be changed nor removed, no Role button is drawn.
                    if (items.isNotEmpty()) {
                        PullDownButton(label = "Role", items = items, enabled = !disabled)
                    }
                }
            }
        }
        is BrainAccessUi.Failed -> LiveText(access.message, tone = ContentTone.Error)
        // Loading, or not requested yet: one caption line.
        else -> LiveText("Loading who has access…", role = TextRole.Caption)
    }
}

/**
 * The explicit confirmation before revoking one member's access; the title names the member and
 * the Brain.
 */
@Composable
fun RemoveAccessConfirmation(
    pending: PendingAccessRemoval,
    onAction: (TeamBrainsAction) -> Unit,
) {
    // Dismissing the dialog and pressing Cancel both send CancelRemoveAccess. Confirm carries no
    // ids, so the target is whatever pending removal the state holds.
    AppDialog(
        title = Strings.teamBrainRemoveAccessTitle(pending.label, pending.brainName),
        onDismiss = { onAction(TeamBrainsAction.CancelRemoveAccess) },
        confirm = DialogAction("Remove Access", { onAction(TeamBrainsAction.ConfirmRemoveAccess) }),
        dismiss = DialogAction("Cancel", { onAction(TeamBrainsAction.CancelRemoveAccess) }),
        destructive = true,
        body = {
            AppText(
                "They lose existing end-to-end encrypted access immediately. The key rotation is " +
                    "automatic and invisible; nothing else needs your attention. Any document you " +
                    "revealed to this teammate stays visible to their private agent until you clear " +
                    "it with Stop agent access, and every remaining member must re-grant one " +
                    "document to reader across agents before it reaches their agent again.",
            )
        },
    )
}

/**
 * The archive / restore and delete actions for one Brain, or null when none of them is permitted.
 */
@Composable
private fun brainMenu(
    brain: TeamBrainRowUi,
    disabled: Boolean,
    onAction: (TeamBrainsAction) -> Unit,
): (@Composable () -> Unit)? {
    // The lifecycle decides which action appears: an archived Brain offers Restore, and any other
    // lifecycle offers Archive. Both need canArchive.
    val archived = brain.lifecycle == TeamBrainLifecycle.ARCHIVED
    val items = buildList {
        if (brain.canArchive) {
            if (archived) {
                add(MenuItem("Restore", { onAction(TeamBrainsAction.Restore(brain.brainId)) }))
            } else {
                add(MenuItem("Archive", { onAction(TeamBrainsAction.Archive(brain.brainId)) }))
            }
        }
        if (brain.canDelete) {
            // Delete depends only on canDelete, independent of the lifecycle.
            add(MenuItem("Delete Permanently", { onAction(TeamBrainsAction.Delete(brain.brainId)) }))
        }
    }
    // Returning null instead of an empty menu lets AdminRow leave its action slot out.
    if (items.isEmpty()) return null
    // The menu is disabled, not hidden, while a mutation is in flight.
    return { PullDownButton(label = "More", items = items, enabled = !disabled) }
}

/** A plain-label dropdown of the members a Brain can be shared with. */
@Composable
private fun GrantTargetPicker(
    brainId: BrainId,
    targets: List<TeamBrainGrantTargetUi>,
    selectedMemberId: String,
    disabled: Boolean,
    onAction: (TeamBrainsAction) -> Unit,
) {
    // With no targets there is nothing to choose, so the caption replaces the picker and no member
    // can be selected.
    if (targets.isEmpty()) {
        AppText(
            "No other active members yet. Invite someone from Members first.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
        return
    }
    // The selection is null when the id is blank or no longer among the targets, and the button
    // then reads "Choose a member".
    val selected = targets.firstOrNull { it.memberId == selectedMemberId }
    Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        AppText("Share with", role = TextRole.Caption)
        // Choosing a member sends GrantTargetChanged for this Brain only. The checked flag marks
        // the current choice in the list.
        PullDownButton(
            label = selected?.label ?: "Choose a member",
            items = targets.map { target ->
                MenuItem(
                    target.label,
                    { onAction(TeamBrainsAction.GrantTargetChanged(brainId, target.memberId)) },
                    checked = target.memberId == selectedMemberId,
                )
            },
            enabled = !disabled,
        )
    }
}

/** A plain text label for a grant role: the role a grant will carry is rendered in words, not color. */
private fun roleLabel(role: TeamBrainRole): String = when (role) {
    // The when is exhaustive over the enum, so adding a role fails to compile until it gets a
    // label here.
    TeamBrainRole.MANAGER -> "Manager"
    TeamBrainRole.CONTRIBUTOR -> "Contributor"
    TeamBrainRole.READER -> "Reader"
}

/**
 * These keys name the two lane headings in BrainGroups.
 */
private const val HEADING_NEEDS_YOU = "heading:needs-you"
private const val HEADING_SETTLED = "heading:settled"
