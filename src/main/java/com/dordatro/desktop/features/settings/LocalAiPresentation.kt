package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.local.LocalGenerationStats
import com.dordatro.desktop.core.ai.local.LocalLlmError
import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.core.ai.local.LocalModelState
import com.dordatro.desktop.ui.Strings

/** The Local AI row as data. */
internal data class LocalAiPresentation(
    val status: String,
    /** Progress fraction, or null when indeterminate. */
    val fraction: Float? = null,
    val actions: List<LocalAiActionUi> = emptyList(),
    val isError: Boolean = false,
)

/** 1000 milliseconds per second; timings arrive in milliseconds. */
private const val MILLIS_PER_SECOND: Double = 1000.0

/** 1024 x 1024 bytes per MB; disk and memory figures are shown in MB. */
private const val BYTES_PER_MEGABYTE: Long = 1024L * 1024L

/**
 * What the local card shows for each state.
 *
 * Strings come from [Strings]. This function only chooses which one to show.
 *
 * [modelName] resolves a model id to a person-facing name.
 *
 * [pending] is a model choice waiting to be downloaded; when given,
 * the ready state mentions it and offers its download.
 */
internal fun localAiPresentation(
    state: LocalModelState,
    modelName: (LocalModelId) -> String,
    pending: PendingModelChoice? = null,
): LocalAiPresentation = when (state) {
    LocalModelState.Off -> LocalAiPresentation(
        status = "Local AI is off.",
    )

    is LocalModelState.Unsupported -> LocalAiPresentation(
        status = "Not enough free memory on this computer.",
        isError = true,
    )

    is LocalModelState.Downloading -> LocalAiPresentation(
        status = Strings.localAiDownloading(
            megabytesDone = state.bytesDone.toMegabytes(),
            megabytesTotal = state.bytesTotal.toMegabytes(),
        ),
        fraction = if (state.bytesTotal <= 0) {
            // A total of zero or less is treated as unknown, so the bar stays indeterminate
            // instead of dividing by it.
            null
        } else {
            // Both sides become floats first, because Long division would give 0 until the
            // download completes. For example, 512 MB of 2048 MB gives 0.25.
            state.bytesDone.toFloat() / state.bytesTotal.toFloat()
        },
        actions = listOf(LocalAiActionUi("Cancel", AiSettingsAction.LocalCancelClicked)),
    )

    is LocalModelState.DownloadPaused -> LocalAiPresentation(
        status = pausedStatus(state.reason),
        fraction = if (state.bytesTotal <= 0) null else state.bytesDone.toFloat() / state.bytesTotal.toFloat(),
        actions = listOf(LocalAiActionUi(resumeLabel(state.reason), AiSettingsAction.LocalRetryClicked)),
        // Neither a cancel nor a wait for the network counts as an error.
        isError = state.reason !is LocalLlmError.DownloadCancelled &&
            state.reason !is LocalLlmError.DownloadNetwork,
    )

    is LocalModelState.Verifying -> LocalAiPresentation(
        status = "Checking the files…",
        fraction = null,
    )

    is LocalModelState.EngineStarting -> LocalAiPresentation(
        status = Strings.localAiStarting(state.elapsedSeconds),
        fraction = null,
    )

    is LocalModelState.Ready -> LocalAiPresentation(
        // The ready line, with a model-choice nudge when one applies.
        status = Strings.localAiReady(modelName(state.model)) + when {
            // A waiting model choice takes precedence, so the status never carries both the choice
            // line and the recommendation hint.
            pending != null -> " ${Strings.localAiPendingChoice(pending.displayName)}"
            // The hint appears only when a recommendation exists and differs from the model
            // already in use.
            state.recommended != null && state.recommended != state.model ->
                " A different model suits this computer better."
            else -> ""
        },
        // With a model choice waiting, the one button starts that choice's download; otherwise
        // it runs the setup again.
        actions = listOf(
            if (pending != null) {
                // Only the label differs between the two branches; both send
                // LocalSetUpAgainClicked.
                LocalAiActionUi(
                    Strings.localAiDownloadModel(pending.displayName, pending.megabytes),
                    AiSettingsAction.LocalSetUpAgainClicked,
                )
            } else {
                LocalAiActionUi("Set Up Again", AiSettingsAction.LocalSetUpAgainClicked)
            },
        ),
    )

    is LocalModelState.EngineFailed -> LocalAiPresentation(
        status = "Local AI couldn't start.",
        actions = listOf(LocalAiActionUi("Try Again", AiSettingsAction.LocalRetryClicked)),
        isError = true,
    )

    is LocalModelState.FileMissing -> LocalAiPresentation(
        status = "Local AI needs to be set up again.",
        actions = listOf(LocalAiActionUi("Set Up", AiSettingsAction.LocalRetryClicked)),
    )
}

/** What a paused download shows, in plain words. */
private fun pausedStatus(reason: LocalLlmError): String = when (reason) {
    // Any reason without its own branch falls through to the generic retry line at the end.
    LocalLlmError.DownloadCancelled -> "Download paused."
    LocalLlmError.DownloadNetwork -> "Waiting for network. The download continues by itself."
    LocalLlmError.FileCorrupt -> "That download was damaged. Dordatro will fetch it again."
    is LocalLlmError.DownloadDiskFull ->
        Strings.localAiDiskFull(megabytesMissing = reason.missingBytes.toMegabytes())
    LocalLlmError.DownloadNotWritable -> "Dordatro can't write to its data folder."
    LocalLlmError.DownloadAlreadyRunning -> "Another copy of Dordatro is already downloading this."
    else -> "The download couldn't finish. Try again."
}

/** “Resume” after a cancel, “Retry” otherwise. */
private fun resumeLabel(reason: LocalLlmError): String = when (reason) {
    is LocalLlmError.DownloadCancelled -> "Resume"
    else -> "Retry"
}

/** One line of timing details for the last local answer, or a placeholder when there is none. */
fun localAiDetailsText(stats: LocalGenerationStats?): String {
    // Null means no local answer has been measured yet.
    if (stats == null) {
        return "No answers on this computer yet."
    }
    // Milliseconds become seconds, so 1500 ms shows as 1.5. Absent timings stay null rather than
    // becoming zero. An empty result falls back to the same placeholder as having no stats.
    return Strings.localAiDetails(
        modelLoadSeconds = stats.modelLoadMillis?.let { it / MILLIS_PER_SECOND },
        firstTokenSeconds = stats.timeToFirstTokenMillis?.let { it / MILLIS_PER_SECOND },
        tokensPerSecond = stats.decodeTokensPerSecond,
        peakRssMb = stats.peakRssMb,
    ).ifEmpty { "No answers on this computer yet." }
}

/** Whole megabytes, rounded down. */
private fun Long.toMegabytes(): Long = this / BYTES_PER_MEGABYTE
