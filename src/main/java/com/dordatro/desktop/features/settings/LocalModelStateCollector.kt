/*
 * Stores each local model state in the view model, then asks it to refresh the pending choice.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.local.LocalModelState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LocalModelStateCollector(
    private val viewModel: AiSettingsViewModel,
) : FlowCollector<LocalModelState> {
    override suspend fun emit(value: LocalModelState) {
        viewModel.state.update { it.copy(local = value) }
        // Called after the update, so it runs against state that already holds this value.
        viewModel.refreshPendingChoice()
    }
}
