package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.logging.Logger

/**
 * Creates a fresh [AgentDiagnostics] accumulator per run. Also exposes record-only hooks for
 * planner circuit transitions and run-prompt references; these hooks default to no-ops.
 */
interface AgentDiagnosticsFactory {
    /**
     * Returns an accumulator bound to [runId].
     *
     * @param maxEvents the per-run event cap handed to the accumulator.
     */
    fun forRun(runId: String, maxEvents: Int): AgentDiagnostics

    /**
     * Records a planner circuit transition of [route] for [plannerModel] from state [from] to
     * state [to]. Default no-op.
     */
    fun plannerCircuit(route: String, plannerModel: String, from: String, to: String) {}

    /**
     * Records one run-prompt reference of [kind] with its [outcome] label and, when refused,
     * the refusal [reason]. Default no-op.
     */
    fun runPrompt(kind: String, outcome: String, reason: String? = null) {}

    /** Records a `run_prompt_remember_failed` warning for [kind] with its [cause]. Default no-op. */
    fun runPromptRememberFailed(kind: String, cause: String?) {}

    companion object {
        /** Returns a factory whose hooks write to [logger]. */
        fun logging(logger: Logger): AgentDiagnosticsFactory = object : AgentDiagnosticsFactory {
            // Each call builds a new accumulator bound to this run; only the logger is shared
            // between runs.
            override fun forRun(runId: String, maxEvents: Int): AgentDiagnostics =
                AgentDiagnostics(logger, runId, maxEvents)

            override fun plannerCircuit(route: String, plannerModel: String, from: String, to: String) {
                logger.info("agent_planner_circuit", "route" to route, "plannerModel" to plannerModel, "from" to from, "to" to to)
            }

            override fun runPrompt(kind: String, outcome: String, reason: String?) {
                // A refusal logs two entries: run_prompt_refused carrying the reason, then the
                // usual run_prompt with its outcome.
                if (reason != null) logger.info("run_prompt_refused", "kind" to kind, "reason" to reason)
                logger.info("run_prompt", "kind" to kind, "outcome" to outcome)
            }

            override fun runPromptRememberFailed(kind: String, cause: String?) {
                // Logged at warn level, unlike the other hooks; the cause is passed on even when
                // null.
                logger.warn("run_prompt_remember_failed", "kind" to kind, "cause" to cause)
            }
        }
    }
}
