package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.data.document.DocumentListEntry
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits each list of entries paired with the brain's notes map, refreshing the notes every time
 * the entries change. A failed notes lookup yields an empty map.
 */
internal class EntriesWithNotesFlow(
    private val source: Flow<List<DocumentListEntry>>,
    private val model: DocumentsViewModel,
    private val notes: suspend (BrainId) -> Map<DocumentId, DocumentNote>,
) : Flow<Pair<List<DocumentListEntry>, Map<DocumentId, DocumentNote>>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<List<DocumentListEntry>, Map<DocumentId, DocumentNote>>>,
    ) {
        // Notes are fetched again for every entries list, and model.brainId is read at that moment
        // rather than once when collection starts. Any lookup failure becomes an empty map, so the
        // list is still emitted.
        source.collect { entries ->
            val noteMap = runCatching { notes(model.brainId) }.getOrDefault(emptyMap())
            collector.emit(entries to noteMap)
        }
    }
}
