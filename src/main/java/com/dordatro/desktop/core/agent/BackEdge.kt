package com.dordatro.desktop.core.agent

/**
 * The back edges between run states, each limited to a maximum number of uses.
 */
enum class BackEdge(val from: RunState, val to: RunState, val maxUses: Int = 1) {
    /**
     * Every edge returns to MODEL_RUNNING. Only format repair (6 uses) and support mapping (8
     * uses) may repeat, and the others allow one use.
     */
    FORMAT_REPAIR(RunState.FINALIZING, RunState.MODEL_RUNNING, maxUses = 6),
    SEMANTIC_REMEDIATION(RunState.FINALIZING, RunState.MODEL_RUNNING),
    MISSING_EVIDENCE(RunState.VERIFYING, RunState.MODEL_RUNNING),
    SUPPORT_MAPPING(RunState.FINALIZING, RunState.MODEL_RUNNING, maxUses = 8),
}
