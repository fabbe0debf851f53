package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SyncErrorCode

/**
 * Optional check run before sync; returns an error code, or null when nothing is reported.
 */
interface SyncPreflight {
    suspend fun check(): SyncErrorCode?

    companion object {
        // Never reports an error, for callers that have no check to run.
        val None: SyncPreflight = object : SyncPreflight {
            override suspend fun check(): SyncErrorCode? = null
        }
    }
}
