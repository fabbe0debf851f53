/*
 * Exposes the start-trial-and-activate use case as a no-argument suspend function.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.onboarding.StartTrialAndActivateUseCase
import com.dordatro.desktop.core.onboarding.TrialStart

internal class AskViewModelTrialStartLambda(
    private val startTrialAndActivate: StartTrialAndActivateUseCase,
) : suspend () -> TrialStart {
    /**
     * Delegates straight to run, so its result or exception reaches the caller unchanged.
     */
    override suspend operator fun invoke(): TrialStart = startTrialAndActivate.run()
}
