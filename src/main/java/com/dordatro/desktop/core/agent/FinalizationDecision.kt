package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.domain.chat.AcceptedPayload

/**
 * The finalization pipeline's verdict for one finish attempt.
 *
 *  - [Accepted]: the run terminates with an [AcceptedPayload].
 *  - [Retry]: the run continues with a recovery observation and the turns to run next.
 *  - [Failed]: the run fails with [code].
 */
sealed interface FinalizationDecision {
    /**
     * The only decision that ends the run successfully.
     */
    data class Accepted(val payload: AcceptedPayload) : FinalizationDecision
    /**
     * The run continues with [turns] as the next turns. [tool] defaults to null when no descriptor
     * applies.
     */
    data class Retry(
        val observation: String,
        val turns: List<TurnKind>,
        val backEdge: BackEdge,
        val tool: ToolDescriptor? = null,
    ) : FinalizationDecision
    /**
     * [detail] is optional and defaults to null.
     */
    data class Failed(val code: AgentErrorCode, val detail: String? = null) : FinalizationDecision
}
