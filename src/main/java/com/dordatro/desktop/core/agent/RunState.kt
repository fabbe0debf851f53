package com.dordatro.desktop.core.agent

/**
 * The per-run state machine's states (§10.2): `created` → `preparing` →
 * per-turn loop (`model_running` ↔ `tool_running`) → `finalizing`, optionally
 * `verifying` → `persisting` → terminal.
 */
enum class RunState(val isTerminal: Boolean = false) {
    /**
     * Non-terminal states take the default, isTerminal = false.
     */
    CREATED,
    PREPARING,
    MODEL_RUNNING,
    TOOL_RUNNING,
    FINALIZING,
    VERIFYING,
    PERSISTING,
    /**
     * Every state from here on is terminal, and the state machine rejects any move out of them.
     */
    COMPLETED(isTerminal = true),
    NEEDS_INPUT(isTerminal = true),
    CANCELLED(isTerminal = true),
    FAILED(isTerminal = true),
    LIMIT_REACHED(isTerminal = true);

    /** True for the terminal states that end a run abnormally. */
    val isAbort: Boolean get() = this == CANCELLED || this == FAILED || this == LIMIT_REACHED
}
