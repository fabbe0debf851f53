package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import com.dordatro.desktop.features.update.UpdateAction
import com.dordatro.desktop.features.update.UpdateBarState
import com.dordatro.desktop.features.update.UpdateNotice
import com.dordatro.desktop.features.update.UpdateUiState
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.ui.components.SettingRow
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole

/**
 * "Updates" group: the current version with a "Check for Updates" button
 * (plus an "Open Microsoft Store" button when a store page exists),
 * the inline notice line, and the progress of a running update.
 */
@Composable
fun UpdatesSection(
    state: UpdateUiState,
    onAction: (UpdateAction) -> Unit,
) {
    FormGroup(null) {
        SettingRow(Strings.settingsCurrentVersion(state.currentVersion)) {
            // Every button hands an UpdateAction to onAction instead of acting itself, so this
            // composable holds no state and redraws only from the UpdateUiState it is given; Check
            // for Updates is greyed out whenever checkEnabled is false.
            AppButton(
                "Check for Updates",
                onClick = { onAction(UpdateAction.CheckNow) },
                enabled = state.checkEnabled,
            )
            // The store button is drawn only when storePage is true and, unlike the check button,
            // is never disabled.
            if (state.storePage) {
                AppButton(
                    "Open Microsoft Store",
                    onClick = { onAction(UpdateAction.OpenStore) },
                    style = ButtonStyle.Quiet,
                )
            }
        }

        // The notice line is drawn only for a non-null notice; Failed gets the error tone and
        // every other notice the secondary tone.
        state.notice?.let { notice ->
            LiveText(
                noticeText(notice),
                role = TextRole.Caption,
                tone = if (notice is UpdateNotice.Failed) {
                    ContentTone.Error
                } else {
                    ContentTone.Secondary
                },
            )
        }

        // Progress draws below the notice line, so both can show at once.
        Progress(state.bar, onAction)
    }
}

@Composable
private fun Progress(
    bar: UpdateBarState?,
    onAction: (UpdateAction) -> Unit,
) {
    // Each bar state maps to at most one control; Available, AvailableInStore, Failed and null
    // draw nothing here.
    when (bar) {
        is UpdateBarState.Downloading -> {
            MeterRow(
                "Downloading the update",
                if (bar.bytesTotal > 0) {
                    Strings.assetsProgress(
                        bar.bytesDone.megabytes(),
                        bar.bytesTotal.megabytes(),
                    )
                } else {
                    Strings.updateDownloadedSoFar(bar.bytesDone.megabytes())
                },
                bar.fraction,
            )
            AppButton(
                "Cancel",
                onClick = { onAction(UpdateAction.CancelDownload) },
                style = ButtonStyle.Quiet,
            )
        }
        UpdateBarState.Verifying -> StatusLine(StatusKind.Progress, "Verifying update\u2026")
        UpdateBarState.Installing -> StatusLine(StatusKind.Progress, "Installing update\u2026")
        is UpdateBarState.Ready -> {
            AppButton(
                "Restart Now",
                onClick = { onAction(UpdateAction.RestartNow) },
                style = ButtonStyle.Primary,
            )
        }
        is UpdateBarState.Available,
        is UpdateBarState.AvailableInStore,
        is UpdateBarState.Failed,
        null -> { /* no progress bar */ }
    }
}

/**
 * Binary megabytes: 1,048,576 bytes each.
 */
private const val BYTES_PER_MEGABYTE = 1024 * 1024L

/**
 * Integer division rounds down, so 1,572,864 bytes shows as 1 and anything under 1,048,576 shows
 * as 0.
 */
private fun Long.megabytes(): Long = this / BYTES_PER_MEGABYTE

/**
 * Unsupported and Failed both go through updateError, so the notice text does not tell them apart;
 * only the tone at the call site does.
 */
private fun noticeText(notice: UpdateNotice): String = when (notice) {
    UpdateNotice.Checking -> "Checking for updates\u2026"
    UpdateNotice.UpToDate -> "You're up to date."
    is UpdateNotice.Unsupported -> Strings.updateError(notice.error)
    is UpdateNotice.Available -> Strings.updateAvailable(notice.version)
    is UpdateNotice.AvailableInStore -> Strings.updateAvailableInStore(notice.version)
    is UpdateNotice.Ready -> Strings.updateReady(notice.version)
    is UpdateNotice.Failed -> Strings.updateError(notice.error)
}
