/*
 * Saves a thread's new knowledge scope through the view model's chat repository; repository errors
 * are not caught here.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.ids.ChatThreadId

internal suspend fun AskViewModel.persistThreadScope(threadId: ChatThreadId, next: AgentKnowledgeScope) {
    chatRepository.updateThreadScope(threadId, next)
}
