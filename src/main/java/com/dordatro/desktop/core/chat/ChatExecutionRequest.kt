package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import java.util.UUID

/**
 * Inputs to one chat turn.
 *
 * @property agentScope the agent's effective knowledge visibility; defaults to
 *   AgentKnowledgeScope.of(scope).
 * @property manifest the brain's source inventory; empty by default.
 * @property runId the id of this run; a fresh random UUID by default.
 * @property attempt   1 = first pass; >1 = a later attempt.
 * @property doubleCheck  whether the double-check pass runs; on by default.
 * @property choiceSelection non-null only when the user has picked a multiple-choice option.
 * @property priorTurns earlier turns of the thread; empty by default.
 */
data class ChatExecutionRequest(
    val turnId: ChatTurnId,
    val threadId: ChatThreadId,
    val question: String,
    val scope: BrainScope,
    val recentHistory: List<ChatMessage>,
    val previousCitedDocumentIds: List<DocumentId> = emptyList(),
    val agentScope: AgentKnowledgeScope = AgentKnowledgeScope.of(scope),
    val manifest: SourceManifest = SourceManifest.EMPTY,
    val runId: String = UUID.randomUUID().toString(),
    val attempt: Int = 1,
    val doubleCheck: Boolean = true,
    val choiceSelection: ChoiceSelection? = null,
    val priorTurns: List<PriorTurn> = emptyList(),
)
