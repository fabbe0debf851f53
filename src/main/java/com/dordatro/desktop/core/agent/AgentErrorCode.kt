package com.dordatro.desktop.core.agent

/**
 * Stable agent-run error vocabulary. [AgentLimitException] carries only the codes for which
 * [isLimit] is true.
 */
enum class AgentErrorCode {
    /**
     * Names appear in error details, for example AGENT_STEP_LIMIT:<bound>, so renaming one changes
     * the emitted text.
     */
    AGENT_MODEL_TOOL_USE_UNSUPPORTED,
    AGENT_UNKNOWN_TOOL,
    AGENT_TOOL_ARGUMENT_INVALID,
    AGENT_TOOL_UNAVAILABLE,
    AGENT_TOOL_DENIED,
    AGENT_TOOL_TIMEOUT,
    AGENT_TOOL_FAILED,
    AGENT_MALFORMED_MODEL_RESPONSE,
    AGENT_FINAL_ANSWER_INVALID,
    AGENT_FAITHFULNESS_FAILED,
    AGENT_NO_PROGRESS,
    AGENT_STEP_LIMIT,
    AGENT_CONTEXT_LIMIT,
    AGENT_RUN_STATE_LIMIT,
    AGENT_RUN_TIMEOUT,
    AGENT_NO_SOURCE_SCOPE,
    AGENT_SOURCE_REVISION_CHANGED,
    AGENT_SOURCE_MATERIALIZATION_CHANGED,
    AGENT_HELP_UNAVAILABLE,
    AGENT_FINALIZATION_BUDGET,
    AGENT_INTERNAL,
    AGENT_PROVIDER_FAILED,
    AGENT_QUOTA_EXHAUSTED,
    AGENT_REDACTION_FAILED,
    ;

    /** True for the bounded-execution limit codes — the only ones `AgentLimitException` accepts. */
    fun isLimit(): Boolean = when (this) {
        // Seven codes count as limits, including AGENT_NO_PROGRESS and AGENT_QUOTA_EXHAUSTED; a
        // code left out here makes AgentLimitException throw when constructed.
        AGENT_STEP_LIMIT,
        AGENT_CONTEXT_LIMIT,
        AGENT_RUN_STATE_LIMIT,
        AGENT_RUN_TIMEOUT,
        AGENT_FINALIZATION_BUDGET,
        AGENT_NO_PROGRESS,
        AGENT_QUOTA_EXHAUSTED,
        -> true
        else -> false
    }
}
