/*
 * Wraps the onboarding view model as a plain function value, so callers can pass onboarding
 * actions on without holding the view model.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.firstrun.onboarding.OnboardingAction
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingViewModel

internal class AssetSetupOnboardingAction(
    private val viewModel: OnboardingViewModel,
) : (OnboardingAction) -> Unit {
    override fun invoke(action: OnboardingAction) {
        viewModel.onAction(action)
    }
}
