/*
 * Callback that preselects the given Brain in the Ask view model and then navigates the shell to
 * the Ask destination, so the preselection call always comes before navigation.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.ask.AskViewModel

internal class OpenAskForBrain(
    private val askViewModel: AskViewModel,
    private val shellViewModel: AppShellViewModel,
) : (BrainId) -> Unit {
    override fun invoke(brainId: BrainId) {
        askViewModel.preselectBrain(brainId)
        shellViewModel.navigateTo(AppDestination.Ask)
    }
}
