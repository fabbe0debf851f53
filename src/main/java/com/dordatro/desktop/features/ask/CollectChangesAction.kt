/*
 * Refreshes the view model's provider state once per emission of the change flow.
 */
package com.dordatro.desktop.features.ask

import kotlinx.coroutines.flow.Flow

internal class CollectChangesAction(
    private val changes: Flow<Unit>,
    private val viewModel: AskViewModel,
) {
    suspend fun run() {
        changes.collect { viewModel.refreshProviderState() }
    }
}
