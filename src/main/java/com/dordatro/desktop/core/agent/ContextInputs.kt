package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.ToolChoice
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.pii.EgressSession

/**
 * Everything needed to build one model request for a turn: the model binding,
 * the resolved runtime block and current request, the prior conversation
 * [history], the transcript so far, the tool list and the per-turn values
 * ([maxOutputTokens], [turnOrdinal], [idempotencyKey]).
 */
data class ContextInputs(
    val binding: ModelBinding,
    val runtimeBlock: RuntimeBlock,
    val request: ResolvedCurrentRequest,
    val history: List<ChatMessage>,
    /** Optional seed context; null when absent. */
    val seedBlock: SeedBlock? = null,
    /** The transcript so far; empty by default. */
    val transcript: List<AgentMessage> = emptyList(),
    /** Optional compacted findings text; null by default. */
    val findingsCompact: String? = null,
    val tools: List<ToolDescriptor>,
    val toolChoice: ToolChoice = ToolChoice.Auto,
    val maxOutputTokens: Int,
    val turnOrdinal: Int,
    val idempotencyKey: String,
    /** Optional egress session; null by default. */
    val egress: EgressSession? = null,
    /** Optional progress of the current turn; null by default. */
    val progress: TurnProgress? = null,
    /** Names of the known tools; empty by default. */
    val knownToolNames: List<String> = emptyList(),
    /** Nested map of protocol words; empty by default. */
    val protocolWords: Map<String, Map<String, Set<String>>> = emptyMap(),
)
