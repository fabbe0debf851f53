package com.dordatro.desktop.features.firstrun.onboarding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A mapped view of [source] that emits the [OnboardingStep] of each state (via [StepMapCollector]). */
internal class StepFlow(
    private val source: Flow<OnboardingUiState>,
) : Flow<OnboardingStep> {
    /**
     * Each collect subscribes to source again with its own mapping collector; nothing is shared
     * between collectors.
     */
    override suspend fun collect(collector: FlowCollector<OnboardingStep>) =
        source.collect(StepMapCollector(collector))
}
