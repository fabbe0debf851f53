/*
 * Merges the documents of several brains into one live list, using the per-brain document lookup
 * held on the view model.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.ids.BrainId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun AskViewModel.transformDocuments(
    collector: FlowCollector<List<Document>>,
    ids: List<BrainId>,
) {
    val getById = documentsOf
    // Without a lookup or any ids, one empty list is sent and collection ends.
    if (getById == null || ids.isEmpty()) {
        collector.emitAll(flowOf(emptyList()))
        return
    }
    // combine waits for each brain's flow to emit once; documents shared by brains keep their
    // first occurrence, e.g. lists [1,2] and [2,3] give [1,2,3].
    collector.emitAll(
        combine(ids.map(getById)) { docs -> docs.flatMap { it }.distinctBy { it.id } },
    )
}
