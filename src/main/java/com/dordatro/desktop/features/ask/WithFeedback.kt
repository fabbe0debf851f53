/*
 * Attaches per-message feedback from a map keyed by message id.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.ids.ChatMessageId

/** Stamps the per-answer feedback onto the messages it belongs to. */
private class WithFeedback {
    operator fun invoke(
        state: AskUiState,
        feedback: Map<ChatMessageId, AnswerFeedback>,
    ): AskUiState =
        if (feedback.isEmpty()) {
            state
        } else {
            // A non-empty map rewrites every message, so messages missing from it get null
            // feedback.
            state.copy(messages = state.messages.map { it.copy(feedback = feedback[it.id]) })
        }
}
