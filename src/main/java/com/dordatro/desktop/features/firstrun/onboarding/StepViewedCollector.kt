package com.dordatro.desktop.features.firstrun.onboarding

import com.dordatro.desktop.core.reporting.UsageEvent
import kotlinx.coroutines.flow.FlowCollector

/** Tracks a step view for each emitted step — the step name only, plus the [replay] flag. */
internal class StepViewedCollector(
    private val viewModel: OnboardingViewModel,
    private val replay: Boolean,
) : FlowCollector<OnboardingStep> {
    override suspend fun emit(value: OnboardingStep) {
        // Every emission is tracked, so a repeated step is reported again.
        viewModel.usage.track(UsageEvent.OnboardingStepViewed(value.name, replay))
    }
}
