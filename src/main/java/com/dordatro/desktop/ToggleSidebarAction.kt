/*
 * Adapts the shell view model's toggleSidebar into a no-argument () -> Unit callback.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel

/** Shows or hides the sidebar. */
internal class ToggleSidebarAction(private val shellViewModel: AppShellViewModel) : () -> Unit {
    override fun invoke() = shellViewModel.toggleSidebar()
}
