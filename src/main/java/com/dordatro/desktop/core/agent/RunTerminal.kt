package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.AIError

/** The terminal outcome of a run (§10.2). */
sealed interface RunTerminal {
    /**
     * Each variant fixes its state to a terminal RunState, so the state never disagrees with the
     * variant.
     */
    val state: RunState

    data object Completed : RunTerminal {
        override val state: RunState get() = RunState.COMPLETED
    }

    data object Cancelled : RunTerminal {
        override val state: RunState get() = RunState.CANCELLED
    }

    /** The run stopped waiting for user input. */
    data object NeedsInput : RunTerminal {
        override val state: RunState get() = RunState.NEEDS_INPUT
    }

    /** The run failed with [code]. */
    data class Failed(
        val code: AgentErrorCode,
        val providerError: AIError? = null,
        val detail: String? = null,
    ) : RunTerminal {
        override val state: RunState get() = RunState.FAILED
    }

    /** A run bound was exhausted; [bound] names which one. */
    data class LimitReached(
        val code: AgentErrorCode,
        val bound: RunBound,
        val providerError: AIError? = null,
    ) : RunTerminal {
        /**
         * Carries the exhausted bound alongside the code, so callers can report which limit
         * stopped the run.
         */
        override val state: RunState get() = RunState.LIMIT_REACHED
    }
}
