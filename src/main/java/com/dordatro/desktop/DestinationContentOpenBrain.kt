/*
 * A function value that asks the shell view model to open the given brain, with no checks of its
 * own.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId

internal class DestinationContentOpenBrain(
    private val viewModel: AppShellViewModel,
) : (BrainId) -> Unit {
    override fun invoke(brainId: BrainId) {
        viewModel.openBrain(brainId)
    }
}
