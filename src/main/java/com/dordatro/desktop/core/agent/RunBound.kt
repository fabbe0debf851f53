/*
 * Enumerates twelve run limits spanning model turns, domain tool calls, wall-clock time, tokens,
 * byte sizes, account quota, finalization reserve and progress.
 */
package com.dordatro.desktop.core.agent

/**
 * The bounds a run can hit.
 */
enum class RunBound {
    MODEL_TURNS,
    DOMAIN_TOOL_CALLS,
    WALL_CLOCK,
    PER_CALL_INPUT_TOKENS,
    INPUT_TOKENS,
    OUTPUT_TOKENS,
    OBSERVATION_BYTES,
    LEDGER_BYTES,
    RUN_STATE_BYTES,
    FINALIZATION_RESERVE,
    ACCOUNT_QUOTA,
    NO_PROGRESS,
}
