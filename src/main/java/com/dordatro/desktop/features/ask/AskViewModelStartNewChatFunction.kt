/*
 * Wraps AskViewModel.newChat as a plain function from one LocalState to the next.
 */
package com.dordatro.desktop.features.ask

internal class AskViewModelStartNewChatFunction(
    private val receiver: AskViewModel
) : (AskViewModel.LocalState) -> AskViewModel.LocalState {
    override fun invoke(state: AskViewModel.LocalState): AskViewModel.LocalState {
        return receiver.newChat(state)
    }
}
