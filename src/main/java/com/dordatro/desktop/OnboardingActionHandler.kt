/*
 * Adapts the onboarding view model's onAction into a plain function, forwarding each action
 * unchanged.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.firstrun.onboarding.OnboardingAction
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingViewModel

internal class OnboardingActionHandler(
    private val viewModel: OnboardingViewModel,
) : (OnboardingAction) -> Unit {
    override fun invoke(action: OnboardingAction) = viewModel.onAction(action)
}
