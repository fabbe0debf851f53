/*
 * Binds each of the three LocalAiSettingsPorts flows to the view model through its own collector;
 * each function suspends until its flow completes, so running all three at once needs separate
 * coroutines.
 */
package com.dordatro.desktop.features.settings

internal suspend fun LocalAiSettingsPorts.collectRecommendations(
    viewModel: AiSettingsViewModel,
) {
    recommendation.collect(ModelRecommendationCollector(viewModel))
}

internal suspend fun LocalAiSettingsPorts.collectLocalModelState(
    viewModel: AiSettingsViewModel,
) {
    state.collect(LocalModelStateCollector(viewModel))
}

internal suspend fun LocalAiSettingsPorts.collectLastGeneration(
    viewModel: AiSettingsViewModel,
) {
    lastGeneration.collect(GenerationStatsCollector(viewModel))
}
