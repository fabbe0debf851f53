/*
 * Renders the confirmation dialog for starting sync over from this computer. It lists the known
 * registered devices, explains what is lost and requires an acknowledgement checkbox. It also
 * shows progress and any error. The dialog keeps no state of its own: everything it shows comes
 * from prompt and state, and every user input goes out as a SyncSettingsAction through onAction.
 * While prompt.inProgress is true, the checkbox, Cancel and every dismissal path are inert.
 * Registration dates are formatted in the system time zone.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ConsequenceNote
import com.dordatro.desktop.ui.components.CheckboxRow
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The "Start again from this computer?" dialog.
 *
 * The registered devices are listed by name when the prompt knows them.
 */
@Composable
internal fun StartOverDialog(
    prompt: StartOverPromptUi,
    state: SyncSettingsUiState,
    onAction: (SyncSettingsAction) -> Unit,
) {
    // Dismissal is ignored while the start-over is running.
    val close = { if (!prompt.inProgress) onAction(SyncSettingsAction.StartOverCancelled) }

    // Escape, outside clicks and Cancel all go through close, so none of them does anything while
    // the start-over runs.
    AppDialog(
        title = "Start again from this computer?",
        onDismiss = close,
        confirm = DialogAction(
            label = "Start Again",
            onClick = { onAction(SyncSettingsAction.StartOverConfirmed) },
            enabled = startOverConfirmEnabled(prompt),
        ),
        dismiss = DialogAction(
            label = "Cancel",
            onClick = close,
            enabled = !prompt.inProgress,
        ),
        destructive = true,
    ) {
        // Items are spaced by DordatroSpacing.sm and appear in this order: device text, hint
        // caption, consequence note, checkbox, progress line and error.
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
            val registered = prompt.devices
            // A null list and an empty list both fall back to the generic sentence, so names
            // appear only when at least one device is known.
            if (registered.isNullOrEmpty()) {
                AppText("Sync is already on from other computers signed in to this account.")
            } else {
                AppText("Sync is already on from these computers:")
                // Each device becomes one line from Strings.syncStartOverDeviceLine, built from
                // its name and its registration date run through formatDate.
                registered.forEach { device ->
                    AppText(Strings.syncStartOverDeviceLine(device.displayName, formatDate(device.registeredAt)))
                }
            }
            AppText(
                "If one of them still works, press Cancel and choose " +
                    "\u201cI already use Sync on another device\u201d instead.",
                role = TextRole.Caption,
            )

            ConsequenceNote(
                "Starting again removes those computers from sync and leaves the old synced copy " +
                    "behind: it cannot be unlocked without them, by anyone, including Dordatro. Brains, " +
                    "documents and chats on this computer are kept and become the new synced copy. " +
                    "The removed computers keep their own files and can join again later.",
            )
            // The checkbox only reports changes. Its checked value comes from prompt.acknowledged,
            // so a tick shows only after the caller updates the prompt.
            CheckboxRow(
                label = "I understand the old synced copy cannot be recovered",
                checked = prompt.acknowledged,
                onCheckedChange = { onAction(SyncSettingsAction.StartOverAcknowledgedChanged(it)) },
                enabled = !prompt.inProgress,
            )
            // The progress line needs both a running start-over and a non-null state.enableStep,
            // whose label comes from enableStepLabel.
            if (prompt.inProgress) {
                state.enableStep?.let { StatusLine(StatusKind.Progress, enableStepLabel(it)) }
            }
            // The error shows whenever prompt.error is non-null, even while the start-over is
            // still running.
            prompt.error?.let {
                LiveText(it, role = TextRole.Caption, tone = ContentTone.Error)
            }
        }
    }
}

/** Local wall-clock formatting for device registration dates. */
private fun formatDate(at: Instant): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(at)
