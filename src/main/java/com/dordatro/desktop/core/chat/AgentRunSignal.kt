package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.logging.StepTimings

/**
 * One signal from a run: live progress, a timing record, or the terminal outcome.
 */
sealed interface AgentRunSignal {
    /**
     * Unlike Timings, Progress and Terminal are data classes with value equality.
     */
    data class Progress(val event: ChatExecutionEvent) : AgentRunSignal
    /** A timing record. */
    class Timings(val steps: StepTimings) : AgentRunSignal
    data class Terminal(val outcome: AgentRunOutcome) : AgentRunSignal
}
