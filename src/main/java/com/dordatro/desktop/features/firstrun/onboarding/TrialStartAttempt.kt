package com.dordatro.desktop.features.firstrun.onboarding

import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.reporting.UsageEvent

import kotlinx.coroutines.flow.update

/**
 * Runs one trial start for the given sign-in attempt and maps its outcome onto the
 * onboarding state, ignoring the result if a newer attempt has begun meanwhile.
 */
internal class TrialStartAttempt(
    private val start: suspend (() -> Unit) -> TrialStart,
    private val attempt: Int,
    private val viewModel: OnboardingViewModel,
) {
    suspend operator fun invoke() {
        // The callback repeats the attempt check, since a newer sign-in may begin before start
        // calls it.
        val outcome = start {
            // Only mark the trial as starting while this attempt is still current.
            if (attempt == viewModel.signInAttempt) {
                viewModel._state.update { it.copy(trial = OnboardingTrial.Starting) }
            }
        }
        // A newer sign-in attempt replaced this one; drop the outcome.
        if (attempt != viewModel.signInAttempt) return

        // Tracked after the staleness check, so a superseded attempt never records a started
        // trial.
        if (outcome == TrialStart.Ready) viewModel.usage.track(UsageEvent.TrialStarted)

        viewModel.logger.info("onboarding_trial_outcome", "outcome" to outcome::class.simpleName)
        viewModel._state.update { state ->
            state.copy(
                trial = when (outcome) {
                    // No else branch, so a new TrialStart case must be mapped here or this will
                    // not compile.
                    TrialStart.Ready -> OnboardingTrial.Started
                    TrialStart.SignInFailed -> OnboardingTrial.SignInFailed
                    TrialStart.Offline -> OnboardingTrial.Offline
                    TrialStart.NeedsPlan -> OnboardingTrial.NeedsPlan
                    TrialStart.DeviceHasNoPlace -> OnboardingTrial.DeviceHasNoPlace
                },
            )
        }
    }
}
