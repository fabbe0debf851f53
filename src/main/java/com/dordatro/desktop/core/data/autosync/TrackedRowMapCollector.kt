/*
 * Converts each batch of tracked rows into one map keyed by document id. Each value pairs the
 * repository's choice conversion with the row's optional folder id and folder flag.
 */
package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.autosync.TrackedRow
import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.database.workspace.SelectTrackedForBrain
import kotlinx.coroutines.flow.FlowCollector

/**
 * Named collector for [TrackedRowMapFlow]. Maps each upstream batch
 * of SelectTrackedForBrain rows into the documentId → TrackedRow map.
 */
internal class TrackedRowMapCollector(
    private val collector: FlowCollector<Map<DocumentId, TrackedRow>>,
    private val repository: SqlDelightAutoSyncRepository,
) : FlowCollector<List<SelectTrackedForBrain>> {
    override suspend fun emit(value: List<SelectTrackedForBrain>) {
        // If a document_id appears twice, associate keeps the last row. An empty batch emits an
        // empty map, and a null folder_id stays null.
        val map = value.associate { row ->
            DocumentId(row.document_id) to TrackedRow(
                choice = repository.toChoice(row.enabled),
                folderId = row.folder_id?.let { AutoSyncFolderId(it) },
                folderEnabled = row.folder_enabled,
            )
        }
        collector.emit(map)
    }
}
