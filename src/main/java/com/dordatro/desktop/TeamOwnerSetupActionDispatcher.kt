/*
 * Forwards each team owner setup action unchanged to its view model, exposing onAction as a plain
 * function value.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.team.TeamOwnerSetupAction
import com.dordatro.desktop.features.team.TeamOwnerSetupViewModel

class TeamOwnerSetupActionDispatcher(
    private val viewModel: TeamOwnerSetupViewModel
) : (TeamOwnerSetupAction) -> Unit {
    override fun invoke(action: TeamOwnerSetupAction) {
        viewModel.onAction(action)
    }
}
