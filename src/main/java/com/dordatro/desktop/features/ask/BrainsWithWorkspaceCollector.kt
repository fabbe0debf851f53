package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.Workspace
import kotlinx.coroutines.flow.FlowCollector

/** Pairs each [Brain] list with the id of the [Workspace] it was subscribed for. */
class BrainsWithWorkspaceCollector(
    private val downstream: FlowCollector<Pair<WorkspaceId, List<Brain>>>,
    private val workspace: Workspace,
) : FlowCollector<List<Brain>> {
    override suspend fun emit(value: List<Brain>) {
        // The id comes from the workspace given at construction, so every list gets the same id,
        // even an empty one.
        downstream.emit(workspace.id to value)
    }
}
