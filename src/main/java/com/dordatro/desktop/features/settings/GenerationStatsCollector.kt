/*
 * Copies each generation statistics value, null included, into the view model's state as
 * localStats.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.local.LocalGenerationStats
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GenerationStatsCollector(
    private val viewModel: AiSettingsViewModel,
) : FlowCollector<LocalGenerationStats?> {
    override suspend fun emit(value: LocalGenerationStats?) {
        // update retries if state changes concurrently, so other fields are kept.
        viewModel.state.update { it.copy(localStats = value) }
    }
}
