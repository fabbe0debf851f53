package com.dordatro.desktop.features.settings

import com.dordatro.desktop.app.composition.SyncComponents
import com.dordatro.desktop.core.sync.JoinPersonalSyncUseCase

/**
 * Completes the Personal Sync join for this device.
 */
internal suspend fun completeJoin(built: SyncComponents): JoinPersonalSyncUseCase.Joined {
    // Suspends until the join finishes; failures from complete() propagate uncaught to the caller.
    return built.joinPersonalSync.complete()
}
