/*
 * Streams the active workspace's brains to the collector, widening each list to a nullable type so
 * that a leading null can be sent before it.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.workspace.Workspace
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * Suspends while the brain flow is collected, until it completes or the caller is cancelled.
 */
internal suspend fun AskViewModel.transformBrainsOrUnknown(
    collector: FlowCollector<List<Brain>?>,
    activeWorkspace: Workspace,
) {
    // null marks the brains as unknown until the first list arrives
    collector.emitAll(
        brainRepository.observeBrains(activeWorkspace.id)
            .map<List<Brain>, List<Brain>?> { it }
            .onStart { emit(null) },
    )
}
