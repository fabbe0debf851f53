package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope

/**
 * The call guard's per-call decisions: the intercepted call goes ahead,
 * or it short-circuits to the envelope of its earlier attempt.
 */
sealed interface GuardDecision {

    /** Not a repeat; execute normally. */
    data object Proceed : GuardDecision

    /**
     * The same call was already attempted; [previous] is the earlier
     * attempt's envelope.
     */
    data class AlreadyAttempted(val previous: ObservationEnvelope) : GuardDecision
}
