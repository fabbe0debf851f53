/*
 * Wraps the view model's openWorkspace call as a suspend function value.
 */
package com.dordatro.desktop.features.team

private class OpenWorkspaceAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.openWorkspace()
    }
}
