/*
 * Immutable snapshot of auto-sync screen state; every field has a default, so AutoSyncUiState() is
 * a valid starting state.
 */
package com.dordatro.desktop.features.autosync

import com.dordatro.desktop.core.autosync.AutoSyncGateState
import com.dordatro.desktop.core.autosync.FolderProgress
import com.dordatro.desktop.core.domain.autosync.PassSummary

import java.time.Instant

data class AutoSyncUiState(
    val brainOn: Boolean = false,
    val running: Boolean = false,
    val gate: AutoSyncGateState = AutoSyncGateState.Unknown,
    val lastRunAt: Instant? = null,
    val lastSummary: PassSummary? = null,
    val folderProgress: FolderProgress? = null,
    val folders: List<AutoSyncFolderItem> = emptyList(),
    val dialog: AutoSyncDialogState? = null,
    val error: AutoSyncUiError? = null,
) {
    /**
     * Derived from gate on each read: true only for Allowed, false for Unknown or any other state.
     */
    val allowed get() = gate == AutoSyncGateState.Allowed
}
