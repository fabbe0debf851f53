/*
 * Function object that takes a brain id, preselects that brain in the ask view model, and then
 * switches the shell to the Ask destination.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.ask.AskViewModel

class AskBrainPreselector(
    private val askViewModel: AskViewModel,
    private val shellViewModel: AppShellViewModel
) : (BrainId) -> Unit {
    override fun invoke(brainId: BrainId) {
        askViewModel.preselectBrain(brainId)
        shellViewModel.navigateTo(AppDestination.Ask)
    }
}
