/*
 * Renders the team invitation screen: a form for inviting one address, a list of invitations, and
 * a dialog confirming a revoke. None of these functions holds state. Each reads an immutable UI
 * model (InviteFormUi, InvitationsUi, TeamInvitationRow) and reports every user intent as a
 * TeamMembersAction through onAction, so the caller applies all changes and supplies the updated
 * models. Revoking takes two steps: a row's Revoke button sends RequestRevoke with that row's key,
 * and RevokeConfirmation then answers with ConfirmRevoke or CancelRevoke.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AdminRow
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.RadioRow
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * The invite form: one e-mail field, an explicit role choice, and the delivery
 * wording. Sending is enabled only while nothing is being submitted and the
 * address is non-blank.
 */
@Composable
fun InviteForm(
    form: InviteFormUi,
    onAction: (TeamMembersAction) -> Unit,
) {
    // Computed once per composition and shared by the keyboard submit and the button, so both
    // paths apply the same gate.
    val canSend = !form.submitting && form.email.isNotBlank()
    FormGroup("Invite a Teammate") {
        AppText(
            "The invitation e-mail is sent by the identity provider. The teammate must accept it with exactly the address you enter; a seat is reserved until they accept, the invitation expires, or you revoke it.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
        // The field stays editable while the address is blank, so its submit handler re-checks
        // canSend; the button below relies on its enabled flag instead.
        AppTextField(
            value = form.email,
            onValueChange = { onAction(TeamMembersAction.InviteEmailChanged(it)) },
            label = "E-mail address",
            enabled = !form.submitting,
            error = form.error,
            onSubmit = { if (canSend) onAction(TeamMembersAction.SubmitInvite) },
        )
        InviteRoleSelector(form, onAction)
        AppButton(
            text = if (form.submitting) "Sending…" else "Send Invitation",
            onClick = { onAction(TeamMembersAction.SubmitInvite) },
            style = ButtonStyle.Primary,
            enabled = canSend,
        )
    }
}

@Composable
private fun InviteRoleSelector(
    form: InviteFormUi,
    onAction: (TeamMembersAction) -> Unit,
) {
    AppText("Role", role = TextRole.Caption)
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.lg),
    ) {
        // Only MEMBER and ADMIN are offered, in that order, each taking an equal share of the
        // row's width; if form.role holds any other TeamRole, neither radio shows as selected.
        listOf(TeamRole.MEMBER, TeamRole.ADMIN).forEach { role ->
            RadioRow(
                label = roleLabel(role),
                selected = form.role == role,
                onSelect = { onAction(TeamMembersAction.InviteRoleChanged(role)) },
                modifier = Modifier.weight(1f),
                enabled = !form.submitting,
            )
        }
    }
}

/**
 * The invitation ledger: live invitations followed by ended ones, each with
 * its status and, for live ones, the expiry. A revoke control is offered only
 * on live invitations. The header shows the number of open invitations when
 * there are any.
 */
@Composable
fun InvitationsSection(
    invitations: InvitationsUi,
    actionsEnabled: Boolean,
    onAction: (TeamMembersAction) -> Unit,
) {
    // Nothing is shown when invitations are not authorized.
    if (invitations is InvitationsUi.NotAuthorized) return

    // The header count appears only for a Loaded list with at least one live invitation; with 3
    // live and 2 ended it shows 3, and with 0 live the trailing slot is null.
    FormGroup(
        "Invitations",
        contentSpacing = DordatroSpacing.xxs,
        trailing = (invitations as? InvitationsUi.Loaded)?.live?.size?.takeIf { it > 0 }?.let { open ->
            @Composable {
                AppText(Strings.teamInvitationsOpen(open), role = TextRole.Caption, tone = ContentTone.Secondary)
            }
        },
    ) {
        when (invitations) {
            InvitationsUi.Loading -> LiveText("Loading invitations…")
            InvitationsUi.Error -> LiveText(
                text = "Invitations could not be loaded. The roster above is unaffected.",
                tone = ContentTone.Error,
            )
            InvitationsUi.NotAuthorized -> Unit // unreachable; guarded above.
            is InvitationsUi.Loaded -> if (invitations.invitations.isEmpty()) {
                // Emptiness is judged on invitations.invitations, while the rows below are built
                // from live and ended.
                AppText("No invitations yet.", tone = ContentTone.Secondary)
            } else {
                // Live rows come first, and the stripe index runs over the combined list; with 2
                // live and 2 ended, indexes 0 and 2 (the first live and the first ended) are
                // tinted.
                val rows = invitations.live + invitations.ended
                for ((index, row) in rows.withIndex()) {
                    InvitationRow(row, actionsEnabled, tinted = index % 2 == 0, onAction)
                }
            }
        }
    }
}

@Composable
private fun InvitationRow(
    row: TeamInvitationRow,
    actionsEnabled: Boolean,
    tinted: Boolean,
    onAction: (TeamMembersAction) -> Unit,
) {
    val status = invitationStatusLabel(row.status)
    val provider = providerLabel(row.providerStatus)
    // Built for every row, but only live rows show it in the detail and the description.
    val expires = Strings.teamInvitationExpires(formatDate(row.expiresAt))
    // For a live row the detail is the role label, a middle dot and the expiry text; for an ended
    // row it is the role label alone.
    AdminRow(
        title = row.email,
        detail = if (row.status.isLive) "${roleLabel(row.role)} · $expires" else roleLabel(row.role),
        tinted = tinted,
        description = buildString {
            // Order is fixed: e-mail, role, status, then the provider label if there is one, then
            // the expiry for live rows only, joined with ", ".
            append(row.email).append(", ").append(roleLabel(row.role)).append(", ").append(status)
            // A null provider label drops both this part of the description and the second badge.
            if (provider != null) append(", ").append(provider)
            if (row.status.isLive) append(", ").append(expires)
        },
        status = {
            StatusBadge(status, tone = invitationTone(row.status))
            if (provider != null) StatusBadge(provider, tone = BadgeTone.Attention)
        },
        action = if (row.status.isLive) {
            {
                // Pressing this only requests the revoke; nothing is removed until the dialog is
                // confirmed, and the button follows actionsEnabled rather than the row's own
                // state.
                AppButton(
                    text = "Revoke",
                    onClick = { onAction(TeamMembersAction.RequestRevoke(row.key)) },
                    enabled = actionsEnabled,
                )
            }
        } else {
            // Ended invitations get no action slot.
            null
        },
    )
}

/**
 * Confirmation dialog before revoking an invitation; dismissing it or choosing
 * to keep the invitation cancels the revoke.
 */
@Composable
internal fun RevokeConfirmation(
    pending: TeamInvitationRow,
    onAction: (TeamMembersAction) -> Unit,
) {
    // ConfirmRevoke carries no key, so which invitation is revoked depends on the caller's record
    // of the earlier RequestRevoke; pending is used here only for its e-mail in the body text.
    AppDialog(
        title = "Revoke This Invitation?",
        onDismiss = { onAction(TeamMembersAction.CancelRevoke) },
        confirm = DialogAction("Revoke Invitation", { onAction(TeamMembersAction.ConfirmRevoke) }),
        dismiss = DialogAction("Keep It", { onAction(TeamMembersAction.CancelRevoke) }),
        destructive = true,
    ) {
        AppText(Strings.teamInvitationRevokeConfirmBody(pending.email))
    }
}
