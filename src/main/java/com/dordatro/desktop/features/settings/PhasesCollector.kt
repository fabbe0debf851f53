/*
 * Reduces each map of remote document phases to one flag: the settings state shows indexing while
 * the map has any entry, and clears it once the map is empty.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.domain.document.RemoteDocumentPhase
import com.dordatro.desktop.core.domain.ids.DocumentId

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PhasesCollector(
    private val viewModel: SyncSettingsViewModel,
) : FlowCollector<Map<DocumentId, RemoteDocumentPhase>> {
    override suspend fun emit(value: Map<DocumentId, RemoteDocumentPhase>) {
        viewModel.state.update { it.copy(indexingRemote = value.isNotEmpty()) }
    }
}
