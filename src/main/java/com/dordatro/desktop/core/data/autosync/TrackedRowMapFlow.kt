package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.autosync.TrackedRow
import com.dordatro.desktop.core.domain.ids.DocumentId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold [Flow] that passes every emission of [upstream] through a [RowMapCollector]
 * bound to [repository], which emits `Map<DocumentId, TrackedRow>` snapshots downstream.
 */
internal class TrackedRowMapFlow(
    private val upstream: Flow<Any>,
    private val repository: SqlDelightAutoSyncRepository,
) : Flow<Map<DocumentId, TrackedRow>> {

    /**
     * Each collect call wraps upstream in a new RowMapCollector, so separate collectors share no
     * mapping state and each restarts upstream.
     */
    override suspend fun collect(
        collector: FlowCollector<Map<DocumentId, TrackedRow>>,
    ) {
        upstream.collect(RowMapCollector(collector, repository))
    }
}
