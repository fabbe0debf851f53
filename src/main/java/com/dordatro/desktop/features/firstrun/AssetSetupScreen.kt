/*
 * Renders the first-run and post-update asset setup screen from an AssetSetupUiState and reports
 * every user choice through onAction as an AssetSetupAction, without changing any state itself.
 * The phase decides the status message, the progress meter and which buttons appear, while the
 * item list fills the checklist and confirmQuit decides whether the quit dialog is shown. One
 * FocusRequester is shared across the screen: AssetSetupScreen creates it, Actions attaches it to
 * the Try Again button, and a LaunchedEffect focuses it when a failure is waiting.
 * hasExistingLibrary switches the heading and intro text between a first install and an update.
 */
package com.dordatro.desktop.features.firstrun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.dordatro.desktop.core.assets.AssetInstallFailure
import com.dordatro.desktop.core.assets.AssetPurpose
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.ListRow
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * First-run asset setup: lists the on-device assets, shows download progress and offers
 * retry, continue and quit actions.
 */
@Composable
fun AssetSetupScreen(
    state: AssetSetupUiState,
    hasExistingLibrary: Boolean,
    onAction: (AssetSetupAction) -> Unit,
) {
    // remember keeps the same requester across recompositions, so the instance focused below is
    // the one attached to the Try Again button in Actions.
    val primaryFocus = remember { FocusRequester() }
    // Move keyboard focus to the retry action once a failure is waiting for the user, so it
    // does not need a tab through every item in the checklist above it.
    val phase = state.phase
    // This is the same condition Actions uses to show Try Again, so the requester is attached
    // whenever focus is requested.
    val actionable = phase is AssetSetupPhase.Failed && !phase.retrying
    // Keyed on actionable, the effect runs on first composition and again each time the flag
    // flips. It only acts when the flag is true. requestFocus throws if the requester is not
    // attached to any node, and runCatching keeps that from crashing the screen.
    LaunchedEffect(actionable) {
        if (actionable) runCatching { primaryFocus.requestFocus() }
    }

    // The Box centres the content, and the Column inside it is capped at CONTENT_MAX_WIDTH so the
    // text does not stretch across wide windows.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Column(
        modifier =
            Modifier
                .widthIn(max = CONTENT_MAX_WIDTH)
                .padding(DordatroSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.lg),
    ) {
        // An existing library means the user already used Dordatro, so the copy talks about an
        // update rather than a first setup.
        AppText(
            if (hasExistingLibrary) "Dordatro Has Been Updated" else "Setting up Dordatro",
            role = TextRole.Title,
        )
        AppText(
            if (hasExistingLibrary) {
                "This version searches and protects documents in more languages. Dordatro is downloading the new models it needs; this happens once, and your documents stay as they are."
            } else {
                "After this download, reading your documents, searching them and keeping private names out of a cloud AI all happen on this computer."
            },
            role = TextRole.Reading,
            tone = ContentTone.Secondary,
        )

        Checklist(state)

        // The tone is Warn for any failure, including one being retried. It is announced
        // assertively only while the failure waits for the user.
        LiveText(
            text = message(phase),
            role = TextRole.Body,
            tone = if (phase is AssetSetupPhase.Failed) ContentTone.Warn else ContentTone.Secondary,
            assertive = actionable,
        )

        SetupMeter(state)

        Actions(phase, hasExistingLibrary, primaryFocus, onAction)
    }
    }

    // The dialog is composed outside the Box, so it sits over the centred content rather than
    // inside the column.
    if (state.confirmQuit) QuitConfirmation(onAction)
}

@Composable
private fun Checklist(state: AssetSetupUiState) {
    // No rows are drawn until the content is Loaded, so the checklist stays empty while the item
    // list is not ready.
    if (state.content != ContentState.Loaded) return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
    ) {
        // Sizes pass through megabytes, which truncates. For example, 1,572,864 bytes shows as 1
        // MB, and an item under 1 MB shows as 0.
        state.items.forEach { item ->
            ListRow(
                title = Strings.assetName(item.purpose),
                subtitle = Strings.assetSize(megabytes(item.bytes.toLong())),
                trailing = {
                    StatusBadge(
                        text = badgeText(item),
                        tone = badgeTone(item.state),
                    )
                },
            )
        }
    }
}

private fun badgeText(item: AssetSetupItem): String =
    when (item.state) {
        AssetItemState.Installed -> "Downloaded"
        // The percentage is truncated, not rounded: a fraction of 0.437 gives 43.7, which toInt
        // turns into 43. A null fraction falls back to the plain label.
        AssetItemState.Downloading ->
            item.fraction?.let { Strings.assetsItemDownloading((it * PERCENT).toInt()) } ?: "Downloading\u2026"
        AssetItemState.Waiting -> "Waiting"
    }

private fun badgeTone(state: AssetItemState): BadgeTone =
    when (state) {
        AssetItemState.Installed -> BadgeTone.Positive
        AssetItemState.Downloading, AssetItemState.Waiting -> BadgeTone.Neutral
    }

/** Bytes done of bytes total. */
@Composable
private fun SetupMeter(state: AssetSetupUiState) {
    val phase = state.phase
    // Only items not yet installed count here. This total is used while Checking, so the meter
    // shows what is left to download rather than the full set.
    val required = state.items.filter { it.state != AssetItemState.Installed }.sumOf { it.bytes.toLong() }
    val totalRequired = state.items.sumOf { it.bytes.toLong() }
    val (done, total) =
        when (phase) {
            is AssetSetupPhase.Downloading -> phase.bytesDone to phase.bytesTotal
            is AssetSetupPhase.Failed -> phase.bytesDone to phase.bytesTotal
            // Once done, the meter shows the full size of every item as both done and total, e.g.
            // 1200 of 1200 MB.
            AssetSetupPhase.Done -> totalRequired to totalRequired
            // If every item is already installed, required is 0. The value then reads Checking…
            // and the fraction is null.
            AssetSetupPhase.Checking -> 0L to required
        }
    MeterRow(
        label =
            if (phase is AssetSetupPhase.Done) {
                "Everything Dordatro needs"
            } else {
                "What Dordatro has to download"
            },
        value = if (total > 0) Strings.assetsProgress(megabytes(done), megabytes(total)) else "Checking\u2026",
        fraction =
            when {
                phase is AssetSetupPhase.Done -> 1f
                // A null fraction is passed while checking or when there is no total, since a
                // ratio cannot be formed. Otherwise, 300 MB done of 1200 gives 0.25, clamped to
                // 0..1.
                phase is AssetSetupPhase.Checking || total <= 0 -> null
                else -> (done.toFloat() / total).coerceIn(0f, 1f)
            },
    )
}

@Composable
private fun Actions(
    phase: AssetSetupPhase,
    hasExistingLibrary: Boolean,
    primaryFocus: FocusRequester,
    onAction: (AssetSetupAction) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Hidden while a retry is in flight, so Retry cannot be sent twice for one failure.
        if (phase is AssetSetupPhase.Failed && !phase.retrying) {
            AppButton(
                text = "Try Again",
                onClick = { onAction(AssetSetupAction.Retry) },
                modifier = Modifier.focusRequester(primaryFocus),
                style = ButtonStyle.Primary,
            )
        }
        // continueOffered decides from the phase and the library flag whether the user may leave
        // setup unfinished.
        if (continueOffered(hasExistingLibrary, phase)) {
            AppButton(
                text = "Continue for Now",
                onClick = { onAction(AssetSetupAction.ContinueWithout) },
                style = ButtonStyle.Secondary,
            )
        }
        // Quit is always shown, but it only sends QuitRequested. The app closes when the confirm
        // button of QuitConfirmation sends Quit.
        AppButton(
            text = "Quit",
            onClick = { onAction(AssetSetupAction.QuitRequested) },
            style = ButtonStyle.Quiet,
        )
    }
}

@Composable
private fun QuitConfirmation(onAction: (AssetSetupAction) -> Unit) {
    // Dismissing the dialog and pressing Keep Setting Up both send QuitDismissed. Only the confirm
    // action sends Quit.
    AppDialog(
        title = "Quit now?",
        onDismiss = { onAction(AssetSetupAction.QuitDismissed) },
        confirm = DialogAction("Quit", { onAction(AssetSetupAction.Quit) }),
        dismiss = DialogAction("Keep Setting Up", { onAction(AssetSetupAction.QuitDismissed) }),
        true,
    ) {
        AppText("Setup is not finished yet.", role = TextRole.Body)
        SetupResumesNote()
    }
}

/** A failure's detail code is never shown alone: it is appended to the failure message. */
private fun message(phase: AssetSetupPhase): String =
    when (phase) {
        AssetSetupPhase.Checking -> "Checking what this version needs\u2026"
        is AssetSetupPhase.Downloading ->
            when (phase.purpose) {
                AssetPurpose.PII_PROTECTION -> "Downloading the models that keep your documents private"
                AssetPurpose.SEARCH -> "Downloading the model that powers search"
                AssetPurpose.LANGUAGE_DETECTION -> "Downloading language detection"
                AssetPurpose.OCR -> "Downloading text recognition for scanned pages"
                AssetPurpose.AI_RUNTIME -> "Downloading the on-device AI engine"
            }
        is AssetSetupPhase.Failed -> {
            // The detail is appended to the failure message when there is one to give.
            val reason = failureMessage(phase)
            // Strings.assetsErrorWithCode combines the reason with the detail, and with no detail
            // the reason is shown by itself.
            phase.detail?.let { Strings.assetsErrorWithCode(reason, it) } ?: reason
        }
        AssetSetupPhase.Done -> "This happens once. Dordatro works offline afterwards."
    }

/**
 * As an expression, this when must cover every AssetInstallFailure, so adding a failure value will
 * not compile until it has a message here.
 */
private fun failureMessage(phase: AssetSetupPhase.Failed): String =
    when (phase.reason) {
        AssetInstallFailure.OFFLINE ->
            "No internet connection. Dordatro will keep trying, and will carry on as soon as you are back online."
        AssetInstallFailure.NETWORK_INTERCEPTED ->
            "This network wants you to sign in first. Open your browser, sign in, then try again."
        AssetInstallFailure.CORRUPT -> "A downloaded file did not arrive intact. Dordatro will fetch it again."
        AssetInstallFailure.DISK_FULL -> "Not enough free space to finish setting up."
        AssetInstallFailure.NOT_WRITABLE -> "Dordatro cannot write to its data folder."
        AssetInstallFailure.ALREADY_RUNNING -> "Another copy of Dordatro is already setting up. Continue there."
        AssetInstallFailure.UNAVAILABLE -> "The download service is unavailable right now."
    }

/**
 * A megabyte here is 1024 × 1024 = 1,048,576 bytes.
 */
private const val BYTES_PER_MB = 1024L * 1024

private const val PERCENT = 100f

/**
 * Integer division drops the remainder. For example, 5,767,168 bytes is 5.5 MB and shows as 5.
 */
private fun megabytes(bytes: Long): Long = bytes / BYTES_PER_MB

/**
 * The width cap reuses the wide dialog size from DordatroSizes.
 */
private val CONTENT_MAX_WIDTH = DordatroSizes.dialogWide

/**
 * QuitConfirmation shows this note to tell the user that quitting does not lose download progress.
 */
@Composable
private fun SetupResumesNote() {
    AppText(
        "Setup resumes where it left off next time you open Dordatro.",
        role = TextRole.Body,
    )
}
