/*
 * Loads choices, turn scopes and passages for the given messages in that order, each suspending
 * load finishing before the next starts.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations

internal class LoadTurnDataAction(private val viewModel: AskViewModel) {
    suspend fun run(messages: List<ChatMessageWithCitations>) {
        viewModel.loadChoices(messages)
        viewModel.loadTurnScopes(messages)
        viewModel.loadPassages(messages)
    }
}
