package com.dordatro.desktop.features.update

import com.dordatro.desktop.core.update.UpdateError

/**
 * What the update status bar shows, one state at a time. `null` from [UpdateUiState.bar] means
 * "nothing to surface".
 *
 * There is no checking state here; a manual check is reported via [UpdateNotice] instead.
 */
sealed interface UpdateBarState {
    /** A release is available, with its version and notes. */
    data class Available(val version: String, val notes: String) : UpdateBarState

    /** A newer release is available in the store rather than through this updater. */
    data class AvailableInStore(val version: String, val notes: String) : UpdateBarState

    /** Downloading: progress is known when the total size is positive, indeterminate otherwise. */
    data class Downloading(val bytesDone: Long, val bytesTotal: Long) : UpdateBarState {
        /** Progress fraction in [0,1], or null when the total is unknown (indeterminate). */
        val fraction: Float? get() = if (bytesTotal > 0) (bytesDone.toDouble() / bytesTotal).coerceIn(0.0, 1.0).toFloat() else null
    }

    /** Verification of the downloaded update in progress. */
    data object Verifying : UpdateBarState

    /** The update for [version] is ready to apply. */
    data class Ready(val version: String) : UpdateBarState

    /** The update is being installed. */
    data object Installing : UpdateBarState

    /** A stage of the update failed with [error]. */
    data class Failed(val error: UpdateError) : UpdateBarState
}
