/*
 * Adapts an untyped flow collector to the typed tracked-row collector. Each received value is cast
 * to a list of SelectTrackedForBrain rows, and the typed collector turns that list into the map it
 * sends downstream.
 */
package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.autosync.TrackedRow
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.database.workspace.SelectTrackedForBrain
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for [TrackedRowMapFlow]: each upstream value is one batch of SelectTrackedForBrain
 * rows, mapped by [TrackedRowMapCollector] into the documentId → TrackedRow map.
 */
internal class RowMapCollector(
    collector: FlowCollector<Map<DocumentId, TrackedRow>>,
    repository: SqlDelightAutoSyncRepository,
) : FlowCollector<Any> {
    private val rows = TrackedRowMapCollector(collector, repository)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any) {
        // The cast is unchecked, so the element type is not verified at this point.
        rows.emit(value as List<SelectTrackedForBrain>)
    }
}
