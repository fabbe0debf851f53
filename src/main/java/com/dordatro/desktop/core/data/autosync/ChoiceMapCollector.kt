package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.database.workspace.SelectPinnedForBrain
import kotlinx.coroutines.flow.FlowCollector

/**
 * Named collector for [ChoiceMapFlow]. Maps each upstream batch of
 * SelectPinnedForBrain rows into the documentId → choice map.
 */
internal class ChoiceMapCollector(
    private val collector: FlowCollector<Map<DocumentId, AutoSyncChoice>>,
    private val repository: SqlDelightAutoSyncRepository,
) : FlowCollector<List<SelectPinnedForBrain>> {
    override suspend fun emit(value: List<SelectPinnedForBrain>) {
        // If a document_id repeats within a batch, associate keeps the last row's choice. An empty
        // batch emits an empty map.
        val map = value.associate { row ->
            DocumentId(row.document_id) to repository.toChoice(row.enabled)
        }
        collector.emit(map)
    }
}
