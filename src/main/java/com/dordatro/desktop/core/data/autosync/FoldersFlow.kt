/*
 * Adapts a SQLDelight list flow by wrapping the downstream collector in FoldersCollector. Each
 * batch of rows becomes a list of domain folders in the same order.
 */
package com.dordatro.desktop.core.data.autosync

import com.dordatro.desktop.core.domain.autosync.AutoSyncFolder
import com.dordatro.desktop.database.workspace.Auto_sync_folder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map a SQLDelight list flow into a [List] of [AutoSyncFolder].
 */
internal class FoldersFlow(
    private val upstream: Flow<List<Auto_sync_folder>>,
    private val repository: SqlDelightAutoSyncRepository,
) : Flow<List<AutoSyncFolder>> {
    override suspend fun collect(collector: FlowCollector<List<AutoSyncFolder>>) {
        // Each collect call starts a fresh upstream subscription.
        upstream.collect(FoldersCollector(collector, repository))
    }
}
