/*
 * Hands out the plan and billing view model's onAction as a callback bound to that instance.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.settings.PlanBillingAction
import com.dordatro.desktop.features.settings.PlanBillingViewModel

internal fun PlanBillingOnAction(viewModel: PlanBillingViewModel): (PlanBillingAction) -> Unit = viewModel::onAction
