/*
 * Zero-argument function object that calls recheckTeamLocked on the shell view model when invoked.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel

class RecheckTeamLockedAction(
    private val shellViewModel: AppShellViewModel
) : () -> Unit {
    override fun invoke() {
        shellViewModel.recheckTeamLocked()
    }
}
