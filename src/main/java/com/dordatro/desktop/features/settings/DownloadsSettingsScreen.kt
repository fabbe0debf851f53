/*
 * Renders the Downloads settings page from a DownloadsSettingsUiState and sends choices back
 * through onAction, keeping no state of its own. While state.busy, every download button is
 * disabled and a meter shows progress in whole megabytes. A failure appears as a status line under
 * the list.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.FormPage
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.ui.components.SettingRow
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole

/**
 * Sizes are divided by 1024 × 1024 as whole numbers, so they round down: 5,767,168 bytes is 5.5 MB
 * and shows as 5 MB, and anything under 1 MB shows as 0 MB.
 */
private const val BYTES_PER_MEGABYTE = 1_048_576L

/**
 * Settings → Downloads: each content group the build requires, its size and whether it is on this
 * computer, with a download for one group or for everything still missing.
 */
@Composable
internal fun DownloadsSettingsScreen(
    state: DownloadsSettingsUiState,
    onAction: (DownloadsSettingsAction) -> Unit,
) {
    FormPage {
        FormGroup("Downloads") {
            state.items.forEach { item ->
                SettingRow(
                    Strings.assetName(item.purpose),
                    description = Strings.assetSize(item.bytes / BYTES_PER_MEGABYTE),
                ) {
                    if (item.installed) {
                        AppText("Installed", role = TextRole.Caption, tone = ContentTone.Secondary)
                    } else {
                        // While state.busy, the button stays visible but disabled.
                        AppButton("Download", onClick = { onAction(DownloadsSettingsAction.DownloadOne(item.id)) }, enabled = !state.busy)
                    }
                }
            }
            if (state.busy) {
                MeterRow(
                    "Downloading",
                    Strings.assetsProgress(state.bytesDone / BYTES_PER_MEGABYTE, state.bytesTotal / BYTES_PER_MEGABYTE),
                    state.fraction,
                )
            }
            // failure.name becomes the bracketed code: a failure named X reads "The download did
            // not finish. (X)".
            state.failure?.let { failure ->
                StatusLine(StatusKind.Error, Strings.assetsErrorWithCode("The download did not finish.", failure.name))
            }
            // Shown from state.missing alone, independent of each row's installed flag.
            if (state.missing.isNotEmpty()) {
                AppButton(
                    "Download All",
                    onClick = { onAction(DownloadsSettingsAction.DownloadAll) },
                    style = ButtonStyle.Primary,
                    enabled = !state.busy,
                )
            }
        }
    }
}
