/*
 * Adapts a SQLDelight list flow so that each collector gets one document-id-to-choice map for
 * every batch of pinned rows. ChoiceMapCollector does the per-row mapping.
 */
package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.database.workspace.SelectPinnedForBrain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map a SQLDelight list flow into a documentId → choice map.
 */
internal class ChoiceMapFlow(
    private val upstream: Flow<List<SelectPinnedForBrain>>,
    private val repository: SqlDelightAutoSyncRepository,
) : Flow<Map<DocumentId, AutoSyncChoice>> {
    override suspend fun collect(collector: FlowCollector<Map<DocumentId, AutoSyncChoice>>) {
        // Nothing is queried until collect is called. Each call subscribes upstream again and
        // converts inside the collecting coroutine.
        upstream.collect(ChoiceMapCollector(collector, repository))
    }
}
