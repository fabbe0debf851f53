/*
 * Copies each SyncState emission from the coordinator into the settings state field by field,
 * overwriting mode, activity, last error, outbox, settle time and parked or oversized counts while
 * leaving user-entered fields untouched.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.domain.sync.SyncState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SyncStateCollector(
    private val viewModel: SyncSettingsViewModel,
) : FlowCollector<SyncState> {
    override suspend fun emit(value: SyncState) {
        viewModel.state.update {
            it.copy(mode = value.mode, activity = value.activity, lastError = value.lastError,
                pendingOutbox = value.pendingOutbox, lastSettledAt = value.lastSettledAt,
                parkedChatChanges = value.parkedChatChanges,
                parkedDocuments = value.parkedDocuments,
                tooLargeDocuments = value.tooLargeDocuments)
        }
    }
}
