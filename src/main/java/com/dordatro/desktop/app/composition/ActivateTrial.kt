/*
 * Wraps the start-trial-and-activate use case as a suspending no-argument function that returns
 * the resulting TrialStart.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.onboarding.StartTrialAndActivateUseCase
import com.dordatro.desktop.core.onboarding.TrialStart

/** Starts a trial and activates it. */
private class ActivateTrial(
    private val activate: StartTrialAndActivateUseCase,
) : suspend () -> TrialStart {
    /**
     * Every call passes false, so callers cannot choose this argument.
     */
    override suspend fun invoke(): TrialStart = activate.activate(false)
}
