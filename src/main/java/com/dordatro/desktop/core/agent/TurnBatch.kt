package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.ToolCall

sealed interface TurnBatch {
    /**
     * uniqueRuns keeps only the first Run for each key and ignores every plan that is not a Run.
     */
    data class Execute(val plans: List<CallPlan>) : TurnBatch {
        /** One run per distinct key, in plan order. */
        val uniqueRuns: List<CallPlan.Run> get() = plans.filterIsInstance<CallPlan.Run>().distinctBy { it.key }
    }

    data class Finish(val call: ToolCall) : TurnBatch

    /** Calls rejected together, with the rejection [code]. */
    data class Rejected(val calls: List<ToolCall>, val code: String) : TurnBatch

    data object NoCalls : TurnBatch
}
