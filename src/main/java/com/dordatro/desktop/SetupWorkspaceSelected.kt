/*
 * Workspace-selected callback that switches the shell view model to the given workspace id and
 * then navigates to Home; the switch call always comes first.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.WorkspaceId

internal class SetupWorkspaceSelected(
    private val shellViewModel: AppShellViewModel,
) : (WorkspaceId) -> Unit {
    override fun invoke(workspaceId: WorkspaceId) {
        shellViewModel.switchWorkspace(workspaceId)
        shellViewModel.navigateTo(AppDestination.Home)
    }
}
