/*
 * Renders the Auto Sync control for a Brain: a toolbar button opens a popover panel with the
 * master switch, a last-check status line, a Check Now button and the linked folders, and the
 * confirm and error dialogs are drawn next to it. Every composable reads one AutoSyncUiState and
 * reports user intent as AutoSyncAction through onAction, apart from the upgrade button, which
 * calls onOpenPlans. The composables keep only two pieces of local state: whether the popover is
 * open, and a clock value. checkedLine, resultText, folderLine and errorMessage are plain
 * functions that turn state into display text, so they can be called without composition.
 */
package com.dordatro.desktop.features.autosync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dordatro.desktop.core.autosync.AutoSyncGateState
import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.autosync.PassSummary
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppDivider
import com.dordatro.desktop.ui.components.AppSwitch
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.Popover
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.SwitchRow
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * Entry point: shows the toggle button and owns whether the panel is open. Dialogs are rendered
 * whatever that open flag is.
 */
@Composable
fun AutoSyncButton(
    state: AutoSyncUiState,
    onAction: (AutoSyncAction) -> Unit,
    onOpenPlans: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag is local and remembered, so only the button click and the popover's own dismissal
    // change it; nothing in AutoSyncUiState can close the panel.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        PageButton(
            label = if (state.brainOn) "Auto Sync On" else "Auto Sync",
            onClick = { open = true },
            icon = DordatroIcon.Sync.vector,
        )
        if (open) {
            Popover(
                onDismiss = { open = false },
                modifier = Modifier.width(DordatroSizes.inspectorMax),
                true,
            ) {
                AutoSyncPanel(state, onAction, onOpenPlans)
            }
        }
    }
    // Sits outside the Box and is not tied to open, so an unlink confirmation or an error stays
    // visible after the popover is dismissed.
    AutoSyncDialogs(state, onAction)
}

/**
 * Panel body. Controls that change sync settings are disabled when state.allowed is false, but the
 * list of linked folders is still shown.
 */
@Composable
private fun AutoSyncPanel(
    state: AutoSyncUiState,
    onAction: (AutoSyncAction) -> Unit,
    onOpenPlans: () -> Unit,
) {
    // A minute tick keeps the relative times current while the popover is open.
    var now by remember { mutableStateOf(Instant.now()) }
    // Re-reads the clock when a run starts or finishes. Without this, the relative text computed
    // against lastRunAt could lag behind it by up to one tick.
    LaunchedEffect(state.lastRunAt, state.running) { now = Instant.now() }
    // The Unit key starts this loop once for each time the panel enters composition. Closing the
    // popover cancels the coroutine, which ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(TICK_MILLIS)
            now = Instant.now()
        }
    }
    val allowed = state.allowed

    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
        SwitchRow(
            label = "Auto Sync",
            checked = state.brainOn,
            onCheckedChange = { onAction(AutoSyncAction.BrainToggled(it)) },
            description = if (allowed) "Keeps this Brain's files and web pages current"
            else "Auto Sync is part of a paid plan.",
            enabled = allowed,
        )

        // Checked status — only worth a line once there's something to say.
        if (state.brainOn || state.lastRunAt != null) {
            // Shows progress while a pass is running and plain info otherwise. The text comes from
            // checkedLine with the shared clock value.
            StatusLine(
                kind = if (state.running) StatusKind.Progress else StatusKind.Info,
                text = checkedLine(state, now),
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled both when Auto Sync is not allowed and while a pass is already running.
            PageButton(
                label = "Check Now",
                onClick = { onAction(AutoSyncAction.SyncNowClicked) },
                icon = DordatroIcon.Sync.vector,
                style = PageButtonStyle.Primary,
                enabled = allowed && !state.running,
            )
            // A locked Auto Sync offers its upgrade path inside the panel.
            if (state.gate == AutoSyncGateState.Upgrade) {
                // Not gated by allowed, so it stays usable exactly when Auto Sync is locked behind
                // the upgrade gate.
                PageButton(
                    label = "Upgrade to Turn On",
                    onClick = onOpenPlans,
                    style = PageButtonStyle.Primary,
                )
            }
        }

        AppDivider()

        AppText("Linked folders", role = TextRole.Caption, tone = ContentTone.Secondary)
        // With no folders, a placeholder line is shown. The Link a Folder button below appears in
        // both cases.
        if (state.folders.isEmpty()) {
            AppText("None yet", tone = ContentTone.Secondary)
        } else {
            state.folders.forEach { folder ->
                FolderRow(folder, state, allowed, now, onAction)
            }
        }
        PageButton(
            label = "Link a Folder",
            onClick = { onAction(AutoSyncAction.LinkFolderClicked) },
            style = PageButtonStyle.Primary,
            enabled = allowed,
        )
    }
}

/**
 * One linked folder: its name and status line, a per-folder sync switch, and an Unlink button. The
 * switch and the button send actions carrying folder.id.
 */
@Composable
private fun FolderRow(
    folder: AutoSyncFolderItem,
    state: AutoSyncUiState,
    allowed: Boolean,
    now: Instant,
    onAction: (AutoSyncAction) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take the leftover width, so the switch and the button
        // keep their natural size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
        ) {
            AppText(folder.name, maxLines = 1)
            // The first value of the pair picks the status style and the second is the text.
            val status = folderLine(folder, state, now)
            StatusLine(kind = status.first, text = status.second)
        }
        AppSwitch(
            checked = folder.enabled,
            onCheckedChange = { onAction(AutoSyncAction.FolderToggled(folder.id, it)) },
            label = "Keep this folder in sync",
            enabled = allowed,
        )
        // Unlike the switch, this button is not gated by allowed. It only sends UnlinkClicked, and
        // the ConfirmUnlink dialog's confirm button is what sends UnlinkConfirmed.
        AppButton(
            text = "Unlink",
            onClick = { onAction(AutoSyncAction.UnlinkClicked(folder.id)) },
            style = ButtonStyle.Quiet,
            accessibilityLabel = "Unlink ${folder.name}",
        )
    }
}

@Composable
private fun AutoSyncDialogs(state: AutoSyncUiState, onAction: (AutoSyncAction) -> Unit) {
    // Only ConfirmUnlink draws anything here. Its id and name come from the dialog state, not from
    // the folder row that was clicked.
    when (val dialog = state.dialog) {
        is AutoSyncDialogState.ConfirmUnlink -> AppDialog(
            title = "Unlink Folder",
            onDismiss = { onAction(AutoSyncAction.DialogDismissed) },
            confirm = DialogAction("Unlink", { onAction(AutoSyncAction.UnlinkConfirmed(dialog.id)) }),
            dismiss = DialogAction("Cancel", { onAction(AutoSyncAction.DialogDismissed) }),
        ) {
            AppText(Strings.autoSyncUnlinkConfirmation(dialog.name))
        }
        else -> Unit
    }
    // Independent of the dialog above, so an error dialog and an unlink confirmation can both be
    // shown. OK and outside dismissal both send ErrorDismissed.
    state.error?.let { error ->
        AppDialog(
            title = null,
            onDismiss = { onAction(AutoSyncAction.ErrorDismissed) },
            confirm = DialogAction("OK", { onAction(AutoSyncAction.ErrorDismissed) }),
        ) { AppText(errorMessage(error)) }
    }
}

/**
 * Running takes precedence over any earlier result, so a pass in progress always reads "Checking"
 * even when lastRunAt is set.
 */
fun checkedLine(state: AutoSyncUiState, now: Instant): String = when {
    state.running -> "Checking"
    state.lastRunAt != null -> {
        val when_ = Strings.relativeTime(state.lastRunAt, now)
        // Without a summary the line carries only the time. With one, for example added 3, it uses
        // the longer format.
        val summary = state.lastSummary?.let { resultText(it) }
        if (summary == null) Strings.autoSyncChecked(when_)
        else Strings.autoSyncCheckedWith(when_, summary)
    }
    else -> "Not checked yet"
}

/**
 * Joins the non-zero counts in a fixed order: added, updated, then missing. For example, added 3,
 * updated 0 and markedMissing 2 gives the added text, the separator, then the deleted text.
 */
fun resultText(summary: PassSummary): String {
    val parts = buildList {
        if (summary.added > 0) add(Strings.autoSyncFilesAdded(summary.added))
        if (summary.updated > 0) add(Strings.autoSyncFilesUpdated(summary.updated))
        if (summary.markedMissing > 0) add(Strings.autoSyncFilesDeleted(summary.markedMissing))
    }
    // When all three counts are zero, or when any are negative, the result is the fixed text "up
    // to date".
    return if (parts.isEmpty()) "up to date" else parts.joinToString(SEPARATOR)
}

/** Per-folder status line, most specific state first. */
fun folderLine(
    folder: AutoSyncFolderItem,
    state: AutoSyncUiState,
    now: Instant,
): Pair<StatusKind, String> {
    val progress = state.folderProgress
    // Live progress for this folder overrides its stored status. Other folders keep showing their
    // status while one folder is being processed.
    if (progress != null && progress.folderId == folder.id) {
        val text = Strings.autoSyncAdding(progress.done, progress.total)
        // For example, done 4, total 10 and alreadyHere 2 gives the adding text, the separator,
        // then the already-here text. With alreadyHere 0, only the adding text is shown.
        val line = if (progress.alreadyHere > 0) {
            "$text$SEPARATOR${Strings.autoSyncAlreadyHere(progress.alreadyHere)}"
        } else text
        return StatusKind.Progress to line
    }
    return when (folder.status) {
        FolderStatus.FOLDER_NOT_FOUND -> StatusKind.Warn to "Folder not found"
        FolderStatus.PERMISSION_DENIED -> StatusKind.Warn to "Can't open this folder"
        FolderStatus.FOLDER_TOO_LARGE -> StatusKind.Warn to "Folder too large"
        // A missing lastScanAt falls back to now, so relative time is computed against a zero
        // interval.
        FolderStatus.OK -> StatusKind.Ok to Strings.autoSyncChecked(
            Strings.relativeTime(folder.lastScanAt ?: now, now),
        )
        // A folder that has never been scanned reads as paused when the gate requires an upgrade,
        // and as not checked otherwise.
        FolderStatus.NEVER_SCANNED -> if (state.gate == AutoSyncGateState.Upgrade)
            StatusKind.Info to "Paused${SEPARATOR}Auto Sync is part of a paid plan"
        else StatusKind.Info to "Not checked yet"
    }
}

/**
 * There is no else branch. Because the when is used as an expression, adding a new AutoSyncUiError
 * case stops compilation until it gets a message here.
 */
fun errorMessage(error: AutoSyncUiError): String = when (error) {
    AutoSyncUiError.AlreadyLinked -> "This folder is already linked to this Brain."
    AutoSyncUiError.NotAFolder -> "Choose a folder."
    AutoSyncUiError.InsideLinked ->
        "This folder is inside, or contains, a folder that is already linked."
    AutoSyncUiError.OperationFailed -> "Auto Sync couldn't make that change. Try again."
}

/**
 * The clock refresh interval for the panel: one minute, in milliseconds.
 */
private const val TICK_MILLIS = 60_000L
/**
 * A middle dot with a space on each side, used between parts of the status and result lines.
 */
private const val SEPARATOR = " \u00B7 "
