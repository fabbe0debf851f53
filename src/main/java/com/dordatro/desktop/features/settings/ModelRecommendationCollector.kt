/*
 * Passes each recommendation, null included, to the view model's refreshModelChoices, keeping no
 * state of its own.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.local.ModelRecommendation
import kotlinx.coroutines.flow.FlowCollector

internal class ModelRecommendationCollector(
    private val viewModel: AiSettingsViewModel,
) : FlowCollector<ModelRecommendation?> {
    override suspend fun emit(value: ModelRecommendation?) {
        viewModel.refreshModelChoices(value)
    }
}
