package com.dordatro.desktop.features.firstrun.onboarding

import kotlinx.coroutines.flow.FlowCollector

/** Maps every emitted [OnboardingUiState] to its current [OnboardingStep]. */
internal class StepMapCollector(
    private val downstream: FlowCollector<OnboardingStep>,
) : FlowCollector<OnboardingUiState> {
    override suspend fun emit(value: OnboardingUiState) {
        // Emits once per state, so an unchanged step is emitted repeatedly.
        downstream.emit(value.step)
    }
}
