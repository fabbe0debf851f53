package com.dordatro.desktop.app

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Startup states for the UI; being sealed, an exhaustive when must cover every case.
 */
sealed interface AppStartupState {
    /**
     * Startup has not finished yet.
     */
    data object Loading : AppStartupState

    /**
     * Asset groups are missing and must be downloaded.
     */
    data class AssetsRequired(
        val missingBytes: Long,
        val groups: Int,
        // true when this is not the first install.
        val upgrade: Boolean = false,
    ) : AppStartupState

    /** Startup succeeded. */
    data class Ready(val workspaceId: WorkspaceId) : AppStartupState

    /** Startup failed with a classified error. */
    data class Failed(val error: AppStartupError) : AppStartupState
}
