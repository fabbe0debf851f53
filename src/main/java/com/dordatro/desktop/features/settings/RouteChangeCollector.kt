package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AiRoute
import kotlinx.coroutines.flow.FlowCollector

// Reloads the settings when the stored route differs from the one shown.
internal class RouteChangeCollector(
    private val viewModel: AiSettingsViewModel,
) : FlowCollector<AiRoute> {
    override suspend fun emit(value: AiRoute) {
        // An equal route means the state already matches storage, so nothing reloads.
        if (value == viewModel.state.value.route) return
        viewModel.load()
        viewModel.loadDordatro(false)
    }
}
