/*
 * Merges several document-list flows into one flow. Each emission joins the latest lists in array
 * order, so [a] and [b, c] give [a, b, c].
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.document.Document
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/** Combines the document flows into a single flattened list. */
class DocumentsFlow(
    private val flows: Array<Flow<List<Document>>>,
) : Flow<List<Document>> {
    override suspend fun collect(collector: FlowCollector<List<Document>>) {
        // combine waits until every flow has emitted once, then emits again whenever any of them
        // emits.
        combine(*flows) { lists -> lists.flatMap { it } }.collect(collector)
    }
}
