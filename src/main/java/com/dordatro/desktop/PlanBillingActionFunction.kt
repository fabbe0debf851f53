/*
 * Forwards each plan and billing action unchanged to the view model's onAction, wrapped in a
 * (PlanBillingAction) -> Unit function object for callbacks.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.settings.PlanBillingAction
import com.dordatro.desktop.features.settings.PlanBillingViewModel

internal class PlanBillingActionFunction(
    private val viewModel: PlanBillingViewModel,
) : (PlanBillingAction) -> Unit {
    override fun invoke(action: PlanBillingAction) {
        viewModel.onAction(action)
    }
}
