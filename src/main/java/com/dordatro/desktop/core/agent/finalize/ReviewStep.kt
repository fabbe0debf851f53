package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.agent.BackEdge
import com.dordatro.desktop.core.agent.TurnKind

/** What the round's outcome obliges next. */
sealed interface ReviewStep {

    /** The round is accepted as finished. */
    data object Accept : ReviewStep

    /**
     * Run the retrieval [turns] for the [backEdge], then re-ask with the
     * [observation].
     */
    data class Remediate(
        val observation: String,
        val turns: List<TurnKind>,
        val backEdge: BackEdge,
    ) : ReviewStep

    /**
     * The units in [failedUnitIds] failed review and the result is
     * degraded, with [detail] describing why.
     */
    data class Degrade(
        val failedUnitIds: Set<String>,
        val detail: String,
    ) : ReviewStep

    /** No usable answer can be produced. */
    data class Fail(
        val code: AgentErrorCode,
        val detail: String? = null,
    ) : ReviewStep
}
