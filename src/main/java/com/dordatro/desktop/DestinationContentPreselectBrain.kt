/*
 * Picks a brain on the Ask screen and then shows that screen.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.ask.AskViewModel

internal class DestinationContentPreselectBrain(
    private val askViewModel: AskViewModel,
    private val shellViewModel: AppShellViewModel,
) : (BrainId) -> Unit {
    override fun invoke(brainId: BrainId) {
        // The brain is preselected before navigation is requested, so the Ask view model already
        // holds the choice when the Ask destination is shown.
        askViewModel.preselectBrain(brainId)
        shellViewModel.navigateTo(AppDestination.Ask)
    }
}
