/*
 * Forwards each team join action unchanged to the team join view model, exposing its onAction as a
 * function value.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.team.TeamJoinAction
import com.dordatro.desktop.features.team.TeamJoinViewModel

class TeamJoinActionDispatcher(
    private val viewModel: TeamJoinViewModel
) : (TeamJoinAction) -> Unit {
    override fun invoke(action: TeamJoinAction) {
        viewModel.onAction(action)
    }
}
