package com.dordatro.desktop.features.update

import com.dordatro.desktop.core.update.UpdateError

/**
 * A short message for a manual update check. Null = nothing to show. Kept separate from the
 * status bar state ([UpdateBarState]).
 */
sealed interface UpdateNotice {
    /**
     * The only checking state, because UpdateBarState has none for a manual check.
     */
    data object Checking : UpdateNotice          // check in progress
    data object UpToDate : UpdateNotice          // no newer version
    /**
     * Defaults to UpdateError.UnsupportedInstall, so callers without a more specific cause can
     * omit it.
     */
    data class Unsupported(val error: UpdateError = UpdateError.UnsupportedInstall) : UpdateNotice // updating not supported for this install
    data class Available(val version: String) : UpdateNotice // newer version found
    data class AvailableInStore(val version: String) : UpdateNotice // newer version available in the store
    data class Ready(val version: String) : UpdateNotice      // update ready to apply
    data class Failed(val error: UpdateError) : UpdateNotice  // check failed
}
