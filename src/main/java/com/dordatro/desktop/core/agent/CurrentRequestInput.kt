/*
 * Carries one chat request into the agent: the user's message, run handles, scoped documents and
 * history, plus optional earlier citations and clarification choices.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.knowledge.RunHandles
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.intent.ScopedDocument

/**
 * Only the first four fields are required; the rest default to empty lists or null, so a request
 * with no prior citations or choices omits them.
 */
data class CurrentRequestInput(
    val message: String,
    val handles: RunHandles,
    val documents: List<ScopedDocument>,
    val history: List<ChatMessage>,
    val previousCitedDocumentIds: List<DocumentId> = emptyList(),
    val priorChoiceSet: List<ClarificationChoice> = emptyList(),
    val selectedChoiceIndex: Int? = null,
)
