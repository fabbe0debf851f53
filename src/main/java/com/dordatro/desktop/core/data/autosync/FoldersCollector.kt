package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.autosync.AutoSyncFolder
import com.dordatro.desktop.database.workspace.Auto_sync_folder
import kotlinx.coroutines.flow.FlowCollector

/**
 * Named collector for [FoldersFlow]. Maps each upstream batch of
 * SQLDelight rows into domain models and forwards downstream.
 */
internal class FoldersCollector(
    private val collector: FlowCollector<List<AutoSyncFolder>>,
    private val repository: SqlDelightAutoSyncRepository,
) : FlowCollector<List<Auto_sync_folder>> {
    /**
     * Exactly one downstream emission per upstream batch, so an empty batch still emits an empty
     * list and row order is kept.
     */
    override suspend fun emit(value: List<Auto_sync_folder>) {
        collector.emit(value.map { repository.toDomain(it) })
    }
}
