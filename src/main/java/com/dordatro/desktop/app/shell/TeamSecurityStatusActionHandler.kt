/*
 * Wraps a TeamSecurityStatusViewModel as a plain action callback, so it can be passed wherever a
 * function of TeamSecurityStatusAction is expected.
 */
package com.dordatro.desktop.app.shell

import com.dordatro.desktop.features.team.TeamSecurityStatusAction
import com.dordatro.desktop.features.team.TeamSecurityStatusViewModel

/** Forwards each action to the view model's `onAction`. */
private class TeamSecurityStatusActionHandler(private val viewModel: TeamSecurityStatusViewModel) :
    (TeamSecurityStatusAction) -> Unit {
    /**
     * Each action is passed on directly and synchronously, with no filtering or queuing.
     */
    override fun invoke(action: TeamSecurityStatusAction) = viewModel.onAction(action)
}
