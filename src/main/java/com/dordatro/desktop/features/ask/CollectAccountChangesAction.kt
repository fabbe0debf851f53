/*
 * Collects the change flow, invoking the account-changed handler once per emission until the flow
 * ends.
 */
package com.dordatro.desktop.features.ask

import kotlinx.coroutines.flow.Flow

internal class CollectAccountChangesAction(
    private val changes: Flow<Unit>,
    private val viewModel: AskViewModel,
) {
    suspend fun run() {
        changes.collect { viewModel.onAccountChanged() }
    }
}
