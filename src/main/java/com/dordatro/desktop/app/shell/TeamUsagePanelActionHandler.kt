package com.dordatro.desktop.app.shell

import com.dordatro.desktop.features.team.TeamUsagePanelAction
import com.dordatro.desktop.features.team.TeamUsagePanelViewModel

/** Forwards each action to the view model's `onAction`. */
private class TeamUsagePanelActionHandler(private val viewModel: TeamUsagePanelViewModel) :
    (TeamUsagePanelAction) -> Unit {
    /**
     * Implementing the function type lets an instance stand in wherever a (TeamUsagePanelAction)
     * -> Unit callback is expected.
     */
    override fun invoke(action: TeamUsagePanelAction) = viewModel.onAction(action)
}
