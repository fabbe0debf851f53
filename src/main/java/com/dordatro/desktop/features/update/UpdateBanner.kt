/*
 * Shows a strip for the current update state, turning each variant of UpdateBarState into a
 * message, optional notes, download progress and a row of buttons. UpdateBanner picks the pieces
 * through bannerMessage, releaseNotes and BannerActions. Each button only forwards an UpdateAction
 * to onAction, so the caller must apply the action and pass the next state back in.
 */
package com.dordatro.desktop.features.update

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.Banner
import com.dordatro.desktop.ui.components.ButtonStyle

/**
 * The update strip. Renders nothing when [state] is null.
 */
@Composable
fun UpdateBanner(state: UpdateBarState?, onAction: (UpdateAction) -> Unit) {
    if (state == null) return
    // While downloading, busy is always true and the download fraction is passed alongside it.
    Banner(
        text = bannerMessage(state),
        detail = releaseNotes(state)?.takeIf { it.isNotBlank() },
        fraction = (state as? UpdateBarState.Downloading)?.fraction,
        busy = state is UpdateBarState.Downloading,
        actions = { BannerActions(state, onAction) },
    )
}

/**
 * Only the two "available" variants carry notes; every other state gives null, so the banner shows
 * no detail line.
 */
private fun releaseNotes(state: UpdateBarState): String? = when (state) {
    is UpdateBarState.Available -> state.notes
    is UpdateBarState.AvailableInStore -> state.notes
    else -> null
}

@Composable
private fun BannerActions(state: UpdateBarState, onAction: (UpdateAction) -> Unit) {
    // Primary-styled buttons are emitted first in each state, so they lead the row.
    when (state) {
        is UpdateBarState.Available -> {
            // Available and AvailableInStore send the same Later and Skip actions and differ only
            // in the first button.
            AppButton("Install", { onAction(UpdateAction.Install) }, style = ButtonStyle.Primary)
            AppButton("Later", { onAction(UpdateAction.Later) })
            AppButton("Skip This Version", { onAction(UpdateAction.Skip) }, style = ButtonStyle.Quiet)
        }
        is UpdateBarState.AvailableInStore -> {
            AppButton(
                "Open Microsoft Store",
                { onAction(UpdateAction.OpenStore) },
                style = ButtonStyle.Primary,
            )
            AppButton("Later", { onAction(UpdateAction.Later) })
            AppButton("Skip This Version", { onAction(UpdateAction.Skip) }, style = ButtonStyle.Quiet)
        }
        is UpdateBarState.Downloading ->
            AppButton("Cancel", { onAction(UpdateAction.CancelDownload) })
        is UpdateBarState.Ready -> {
            // Ready offers no Skip, only restarting now or deferring with Later.
            AppButton("Restart Now", { onAction(UpdateAction.RestartNow) }, style = ButtonStyle.Primary)
            AppButton("Later", { onAction(UpdateAction.Later) })
        }
        is UpdateBarState.Failed -> {
            // Retry is sent as an action, so whether the failed step runs again is up to the
            // handler.
            AppButton("Try Again", { onAction(UpdateAction.Retry) }, style = ButtonStyle.Primary)
            AppButton("Dismiss", { onAction(UpdateAction.DismissError) }, style = ButtonStyle.Quiet)
        }
        // No actions are offered while verifying or installing.
        UpdateBarState.Verifying, UpdateBarState.Installing -> Unit
    }
}

/**
 * Download byte counts go to Strings unformatted, so Strings does any unit or percent formatting.
 */
private fun bannerMessage(state: UpdateBarState): String = when (state) {
    is UpdateBarState.Available -> Strings.updateAvailable(state.version)
    is UpdateBarState.AvailableInStore -> Strings.updateAvailableInStore(state.version)
    is UpdateBarState.Downloading -> Strings.updateDownloading(state.bytesDone, state.bytesTotal)
    // Verifying and Installing are matched by equality rather than is, as the message needs no
    // fields from them.
    UpdateBarState.Verifying -> "Verifying update…"
    is UpdateBarState.Ready -> Strings.updateReady(state.version)
    UpdateBarState.Installing -> "Installing update…"
    is UpdateBarState.Failed -> Strings.updateError(state.error)
}
