/*
 * Zero-argument function object that calls leaveTeamLocked on the shell view model when invoked.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel

class LeaveTeamLockedAction(
    private val shellViewModel: AppShellViewModel
) : () -> Unit {
    override fun invoke() {
        shellViewModel.leaveTeamLocked()
    }
}
