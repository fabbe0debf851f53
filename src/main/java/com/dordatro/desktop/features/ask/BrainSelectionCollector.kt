/*
 * Reacts to each workspace-and-brains emission by pruning that workspace's scope selection.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.ids.WorkspaceId

import kotlinx.coroutines.flow.FlowCollector

internal class BrainSelectionCollector(private val viewModel: AskViewModel) : FlowCollector<Pair<WorkspaceId, List<Brain>>> {
    override suspend fun emit(pair: Pair<WorkspaceId, List<Brain>>) {
        // Brain ids become a set, so duplicate brains collapse into one entry.
        viewModel.pruneScopeSelection(pair.first, pair.second.map { it.id }.toSet())
    }
}
