package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.domain.sync.LocalSyncMutation

/**
 * Records a local sync mutation inside the caller's currently open
 * transaction.
 */
interface SyncMutationRecorder {
    /**
     * Takes no transaction handle; the caller must already have one open.
     */
    fun recordInCurrentTransaction(mutation: LocalSyncMutation)
}
