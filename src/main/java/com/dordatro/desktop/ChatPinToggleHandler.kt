/*
 * Function object that reports a chat pin toggle to the ask view model as a ChatPinToggled action,
 * tagged with the brain of its detail destination.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskViewModel

class ChatPinToggleHandler(
    private val askViewModel: AskViewModel,
    private val destination: AppDestination
) : (ChatThreadId, Boolean) -> Unit {
    override fun invoke(threadId: ChatThreadId, pinned: Boolean) {
        // The cast runs on each call rather than at construction, and throws ClassCastException
        // unless destination is BrainDetail.
        val brainId = (destination as AppDestination.BrainDetail).brainId
        askViewModel.onAction(
            AskAction.ChatPinToggled(
                brainId = brainId,
                threadId = threadId,
                pinned = pinned
            )
        )
    }
}
