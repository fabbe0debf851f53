/*
 * Closed set of chat execution failures. Because the interface is sealed, a when over it covers
 * every case without an else branch. The data classes carry a code, reason, limit or list of
 * missing ids, and the data objects carry nothing.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.domain.ids.BrainId

sealed interface ChatExecutionError {
    data class AIFailed(val error: AIError) : ChatExecutionError
    data class SearchFailed(val code: String) : ChatExecutionError
    /**
     * Equality compares the missing list element by element, so order counts.
     */
    data class ScopeUnavailable(val missing: List<BrainId>) : ChatExecutionError

    /** A limit was reached; [bound] is optional. */
    data class LimitReached(val limit: String, val bound: String? = null) : ChatExecutionError

    data object KnowledgeScopeRequired : ChatExecutionError

    data object RunRefused : ChatExecutionError

    data class CompletionLost(val reason: String) : ChatExecutionError

    data class AgentFailed(val code: String) : ChatExecutionError

    data class ModelIneligible(val reason: String) : ChatExecutionError
}
