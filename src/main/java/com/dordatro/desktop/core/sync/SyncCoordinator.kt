/*
 * Sync lifecycle contract: start, suspending stop and syncNow, plus current state exposed as a
 * StateFlow.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SyncState
import kotlinx.coroutines.flow.StateFlow

interface SyncCoordinator {
    fun observeState(): StateFlow<SyncState>
    fun start()
    suspend fun stop()
    suspend fun syncNow()
}
