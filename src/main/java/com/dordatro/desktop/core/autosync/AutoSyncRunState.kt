package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * Running is a data class, so runs over the same brain compare equal.
 */
public sealed interface AutoSyncRunState {
    public data object Idle : AutoSyncRunState

    /**
     * [brainId] scopes the run: the brain being passed, or `null` for a
     * pass over several brains.
     */
    public data class Running(val brainId: BrainId?) : AutoSyncRunState
}
