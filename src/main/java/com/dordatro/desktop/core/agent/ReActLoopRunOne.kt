package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ToolCallRequest

/** Runs one call under a timeout that stops counting while the budget is paused. */
internal suspend fun ReActLoop.runWithTimeout(
    timeout: Long,
    plan: CallPlan.Run,
    request: ToolCallRequest,
): ObservationEnvelope =
    withPausableTimeout(timeout, deps.budget.paused, deps.nanoTime) {
        // Elapsed time comes from deps.nanoTime, not the system clock, so the timeout follows that
        // clock.
        plan.descriptor.executor.execute(request, deps.context)
    }
