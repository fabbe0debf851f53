/*
 * Streams the active workspace's brains, pairing each emitted list with that workspace's id.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.Workspace
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal suspend fun AskViewModel.transformBrainsWithWorkspace(
    collector: FlowCollector<Pair<WorkspaceId, List<Brain>>>,
    activeWorkspace: Workspace,
) {
    // The id comes from the workspace passed in, so every pair names that workspace whatever
    // becomes active later.
    collector.emitAll(brainRepository.observeBrains(activeWorkspace.id).map { activeWorkspace.id to it })
}
