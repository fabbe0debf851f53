/*
 * Carries out the handoff that onboarding leaves at its end. It routes to the Ask, Home or Team
 * Join destination, or opens the plan and billing settings pane and asks for plans. It then tells
 * the coordinator the handoff was consumed. A null handoff does nothing.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator.Handoff
import com.dordatro.desktop.features.settings.PlanBillingAction
import com.dordatro.desktop.features.settings.PlanBillingViewModel

internal fun startOnboardingHandoff(
    handoff: Handoff?,
    shellViewModel: AppShellViewModel,
    askViewModel: AskViewModel,
    planBillingViewModel: PlanBillingViewModel,
    onboarding: OnboardingCoordinator,
) {
    handoff?.let {
        when (it) {
            is Handoff.Ask -> {
                shellViewModel.navigateTo(AppDestination.Ask)
                // The Ask screen gets the first-run brain and sample only after navigation to it
                // has been requested.
                askViewModel.onAction(
                    AskAction.FirstRunStarted(
                        brainId = it.brainId,
                        sample = it.sample,
                    ),
                )
            }

            Handoff.Home -> shellViewModel.navigateTo(AppDestination.Home)
            Handoff.TeamJoin -> shellViewModel.navigateTo(AppDestination.TeamJoin)
            Handoff.ChoosePlan -> {
                shellViewModel.openSettings(SettingsPane.PlanBilling)
                // After the plan and billing pane is opened, ShowPlans is sent to that pane's view
                // model.
                planBillingViewModel.onAction(PlanBillingAction.ShowPlans)
            }
        }
    }
    // The handoff is consumed only after the routing calls above, so it is acted on before the
    // coordinator clears it.
    if (handoff != null) {
        onboarding.consumeHandoff()
    }
}
