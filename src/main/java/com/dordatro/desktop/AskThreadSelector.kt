/*
 * Function object that opens a chat thread by navigating the shell to Ask and then sending
 * ThreadSelected to the ask view model.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskViewModel

class AskThreadSelector(
    private val shellViewModel: AppShellViewModel,
    private val askViewModel: AskViewModel
) : (ChatThreadId) -> Unit {
    override fun invoke(threadId: ChatThreadId) {
        // Unlike the preselectors, this handler navigates first and calls the ask view model
        // afterwards.
        shellViewModel.navigateTo(AppDestination.Ask)
        askViewModel.onAction(AskAction.ThreadSelected(threadId))
    }
}
