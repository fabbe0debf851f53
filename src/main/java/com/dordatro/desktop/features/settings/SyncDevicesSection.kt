/*
 * Renders the sync devices settings screen from a SyncDevicesUiState and reports every user choice
 * through the single onAction callback as a SyncDevicesAction, never changing state itself.
 * SyncDevicesSection lays out the device list with its refresh button, then adds the approval
 * card, the revoke dialog, the conflict list and the security history only when their part of the
 * state is present. DeviceRowView picks each row's single trailing button from the device's state,
 * and deviceStateLabel and deviceStateTone turn that same state into badge text and colour. While
 * revokeConfirmDeviceId is set, the dialog is shown and no row offers Revoke.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LabeledValue
import com.dordatro.desktop.ui.components.ListRow
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
fun SyncDevicesSection(state: SyncDevicesUiState, onAction: (SyncDevicesAction) -> Unit) {
    // Open the screen on first composition only; Refresh is the manual re-fetch afterwards.
    LaunchedEffect(Unit) { onAction(SyncDevicesAction.Opened) }
    FormGroup(
        title = "Devices",
        trailing = {
            AppButton(
                "Refresh",
                // disabled while loading so repeat taps don't stack fetches
                onClick = { onAction(SyncDevicesAction.RefreshClicked) },
                style = ButtonStyle.Quiet,
                enabled = !state.loading,
                compact = true,
            )
        },
    ) {
        state.devices.forEach { device ->
            DeviceRowView(device, state, onAction)
        }
        // Loading is checked before loaded, so a refresh that is running with an empty list shows
        // the loading text even after an earlier successful fetch; loading=false and loaded=false
        // shows nothing at all.
        if (state.devices.isEmpty()) {
            val emptyMessage = when {
                state.loading -> "Loading devices\u2026"
                state.loaded -> "No devices yet." // only after a fetch that actually succeeded
                else -> null // before the first fetch: no "No devices yet." guess
            }
            if (emptyMessage != null) {
                AppText(emptyMessage, tone = ContentTone.Secondary, role = TextRole.Caption)
            }
        }
        // A null notice renders nothing, so the caption disappears once the state clears it.
        state.notice?.let { notice ->
            // verb-result notice, announced as live text
            LiveText(notice, role = TextRole.Caption, tone = ContentTone.Secondary)
        }
    }
    // These sit outside the Devices group, so they are laid out below it in this order: approval,
    // dialog, conflicts, history.
    state.pendingReview?.let { review -> ApprovalCard(review, onAction) }
    // The dialog is not given the device id and its actions carry none, so the handler has to
    // resolve which device to revoke from revokeConfirmDeviceId in state.
    state.revokeConfirmDeviceId?.let { RevokeConfirmation(onAction) }
    // Empty lists skip the whole group, so no heading appears without entries beneath it.
    if (state.conflicts.isNotEmpty()) ConflictReviewSection(state.conflicts, onAction)
    if (state.history.isNotEmpty()) SecurityHistorySection(state.history)
}

/**
 * Sync Conflicts review. Says plainly that one device's edit lost and was replaced, and
 * keeps the losing value visible until it is dismissed.
 */
@Composable
private fun ConflictReviewSection(conflicts: List<ConflictRow>, onAction: (SyncDevicesAction) -> Unit) {
    FormGroup(title = "Sync Conflicts") {
        AppText(
            "Two devices edited the same value; the newer edit won. The replaced value is kept here " +
                "until you dismiss it.",
            tone = ContentTone.Secondary,
            role = TextRole.Caption,
        )
        conflicts.forEach { conflict ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the text all width left over after the button, which keeps
                // Dismiss at the row's end and lets long values wrap instead of pushing it off.
                Column(modifier = Modifier.weight(1f)) {
                    AppText(Strings.syncConflictLine(conflict.what, conflict.losingValue))
                    AppText(conflict.timeText, tone = ContentTone.Secondary, role = TextRole.Caption)
                }
                // The label includes conflict.what so that several Dismiss buttons can be told
                // apart by a screen reader; the action carries only conflict.id.
                AppButton(
                    "Dismiss",
                    onClick = { onAction(SyncDevicesAction.ConflictDismissed(conflict.id)) },
                    style = ButtonStyle.Quiet,
                    accessibilityLabel = "Dismiss ${conflict.what}",
                )
            }
        }
    }
}

/**
 * Security History: each event's label and device name, with its time.
 */
@Composable
private fun SecurityHistorySection(history: List<SecurityEventRow>) {
    FormGroup(title = "Security History") {
        // listOfNotNull drops a missing device name, so label "Signed in" with deviceName "Laptop"
        // gives "Signed in · Laptop", and with a null name just "Signed in", with no dangling
        // separator.
        history.forEach { event ->
            LabeledValue(
                label = listOfNotNull(event.label, event.deviceName).joinToString(" \u00B7 "),
                value = event.timeText,
            )
        }
    }
}

@Composable
private fun DeviceRowView(device: DeviceRow, state: SyncDevicesUiState, onAction: (SyncDevicesAction) -> Unit) {
    // Held in a local val so the null check in the when below smart-casts it to non-null inside
    // the onClick lambda.
    val enrollmentId = device.enrollmentId
    // The first matching branch wins, and each branch yields either a composable or null; an
    // AwaitingApproval device with a null enrollmentId falls through to else and gets no button.
    val action: (@Composable () -> Unit)? = when {
        // only enrolments waiting on THIS device's approval offer Review
        device.state == SyncDeviceStateUi.AwaitingApproval && enrollmentId != null ->
            ({
                AppButton(
                    "Review",
                    onClick = { onAction(SyncDevicesAction.ReviewClicked(enrollmentId)) },
                    accessibilityLabel = "Review ${device.displayName}",
                )
            })

        // Example: a Syncing row for this machine gets no button, and an AiOnly row for another
        // device gets none while any revoke confirmation is open.
        device.state == SyncDeviceStateUi.Syncing
            || device.state == SyncDeviceStateUi.AiOnly -> {
            // this machine hides revoke entirely; none of the other devices offer a second
            // revoke while one's confirmation is up
            if (!device.isSelf && state.revokeConfirmDeviceId == null) ({
                AppButton(
                    "Revoke",
                    onClick = { onAction(SyncDevicesAction.RevokeClicked(device.deviceId)) },
                    style = ButtonStyle.Quiet,
                    accessibilityLabel = "Revoke ${device.displayName}",
                )
            }) else null
        }
        else -> null // no action in the remaining states
    }
    // Platform "Windows" on this machine gives "Windows · This device"; if the platform is null
    // and the device is not this one, the subtitle is an empty string.
    val subtitle = listOfNotNull(
        device.platform,
        if (device.isSelf) "This device" else null,
    ).joinToString(" \u00B7 ")
    ListRow(
        title = device.displayName,
        subtitle = subtitle,
        trailing = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                // The badge is shown for every state; only the action button is optional.
                StatusBadge(text = deviceStateLabel(device.state), tone = deviceStateTone(device.state))
                action?.invoke()
            }
        },
    )
}

/**
 * The when has no else, so adding a SyncDeviceStateUi value fails to compile until it gets a label
 * here and a tone below.
 */
fun deviceStateLabel(state: SyncDeviceStateUi): String = when (state) {
    SyncDeviceStateUi.AwaitingVerification -> "Verifying"
    SyncDeviceStateUi.AwaitingApproval -> "Waiting for your approval"
    SyncDeviceStateUi.ReceivingKeys -> "Receiving keys"
    SyncDeviceStateUi.Syncing -> "Syncing"
    SyncDeviceStateUi.Revoking -> "Being revoked"
    SyncDeviceStateUi.Revoked -> "Revoked"
    SyncDeviceStateUi.Expired -> "Expired"
    SyncDeviceStateUi.AiOnly -> "Signed in, not syncing"
    SyncDeviceStateUi.Unrecognised -> "State this version doesn't recognise"
}

/**
 * Groups states by meaning: Positive only for Syncing, Attention for enrolment steps, Negative for
 * leaving or gone, Neutral for AiOnly and Unrecognised.
 */
fun deviceStateTone(state: SyncDeviceStateUi): BadgeTone = when (state) {
    SyncDeviceStateUi.Syncing -> BadgeTone.Positive
    SyncDeviceStateUi.AwaitingVerification,
    SyncDeviceStateUi.AwaitingApproval,
    SyncDeviceStateUi.ReceivingKeys -> BadgeTone.Attention
    SyncDeviceStateUi.Revoking,
    SyncDeviceStateUi.Revoked,
    SyncDeviceStateUi.Expired -> BadgeTone.Negative
    SyncDeviceStateUi.AiOnly,
    SyncDeviceStateUi.Unrecognised -> BadgeTone.Neutral
}

@Composable
private fun ApprovalCard(review: PendingApprovalUi, onAction: (SyncDevicesAction) -> Unit) {
    // The polite live region lets screen readers announce the card when it appears without
    // interrupting speech already in progress.
    FormGroup(
        title = "Approve New Device",
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        AppText("${review.displayName} \u00B7 ${review.platform}", role = TextRole.Caption)
        AppText(
            "Compare these five words with the words shown on the new device. " +
                "Approve ONLY if they match exactly.",
            tone = ContentTone.Secondary,
            role = TextRole.Caption,
        )
        // read aloud whole and in order
        SasWords(words = review.sasWords)
        Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm), verticalAlignment = Alignment.Top) {
            // Neither approve nor reject carries an id, so the handler acts on the pendingReview
            // held in state.
            AppButton(
                "The words match, approve",
                onClick = { onAction(SyncDevicesAction.SasMatchConfirmed) },
                style = ButtonStyle.Primary,
            )
            // "Reject", never "Cancel" — destructive intent must not wear a cancel label
            AppButton(
                "They don't match, reject",
                onClick = { onAction(SyncDevicesAction.SasRejected) },
            )
        }
    }
}

/** Confirmation dialog shown before a device is revoked. */
@Composable
private fun RevokeConfirmation(onAction: (SyncDevicesAction) -> Unit) {
    // onDismiss and the Cancel button send the same RevokeCancelled, so leaving the dialog any way
    // other than confirming is treated as Cancel.
    AppDialog(
        title = "Revoke This Device?",
        body = {
            AppText("This device stops syncing. This can't be undone from here.")
            AppText(Strings.signOutDisconnectsCloudData(), tone = ContentTone.Secondary)
        },
        onDismiss = { onAction(SyncDevicesAction.RevokeCancelled) },
        confirm = DialogAction(
            label = "Revoke Device",
            onClick = { onAction(SyncDevicesAction.RevokeConfirmed) },
        ),
        dismiss = DialogAction("Cancel", onClick = { onAction(SyncDevicesAction.RevokeCancelled) }),
        destructive = true, // marks the confirm action as destructive
    )
}

/** Shows the words as a title; read aloud whole and in order, separated by commas. */
@Composable
fun SasWords(words: List<String>) {
    // The screen shows the words spaced apart while speech gets commas: ["amber", "delta"] shows
    // "amber   delta" and is announced as "amber, delta", so a screen reader pauses between words.
    val spoken = words.joinToString(", ")
    AppText(
        text = words.joinToString("   "),
        modifier = Modifier.semantics { contentDescription = spoken },
        role = TextRole.Title,
    )
}
