package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions

/** Result of one agent run. */
sealed interface AgentRunOutcome {
    /** An accepted answer payload with the preconditions it was produced under. */
    data class AcceptedAnswerReady(
        val payload: AcceptedPayload.Answer,
        val preconditions: CompletionPreconditions,
        val usage: com.dordatro.desktop.core.ai.AIUsage? = null,
        val hidden: com.dordatro.desktop.core.domain.chat.HiddenDetails? = null,
    ) : AgentRunOutcome

    /** An accepted clarification payload with the preconditions it was produced under. */
    data class AcceptedClarificationReady(
        val payload: AcceptedPayload.Clarification,
        val preconditions: CompletionPreconditions,
        val usage: com.dordatro.desktop.core.ai.AIUsage? = null,
    ) : AgentRunOutcome

    /** The run failed with a typed error. */
    data class TypedFailure(
        val error: ChatExecutionError,
        val usage: com.dordatro.desktop.core.ai.AIUsage? = null,
    ) : AgentRunOutcome
}
