/*
 * Pairs the message list with the per-turn choice map in one Pair.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.ids.ChatTurnId

/**
 * Bundles the conversation with its clarification choices per turn.
 */
private class MessagesWithChoices {
    /**
     * Nothing is filtered or matched, so choices for turns missing from messages still pass
     * through.
     */
    operator fun invoke(
        messages: List<ChatMessageWithCitations>,
        choices: Map<ChatTurnId, List<ClarificationChoice>>,
    ): Pair<List<ChatMessageWithCitations>, Map<ChatTurnId, List<ClarificationChoice>>> = messages to choices
}
