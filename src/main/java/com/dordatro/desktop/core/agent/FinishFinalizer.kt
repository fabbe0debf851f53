package com.dordatro.desktop.core.agent

/**
 * The finalization boundary the agent runtime delegates `finish` processing to; the returned
 * [FinalizationDecision] tells the turn loop how to proceed.
 */
interface FinishFinalizer {
    /**
     * May read and update [context]'s accumulators. Only the returned decision tells the turn loop
     * how to proceed.
     */
    suspend fun finalize(finish: FinishSubmitted, context: FinalizationContext): FinalizationDecision

    /**
     * Decides whether [FinalizationContext.lastValidated] can be accepted. `null` means
     * "not acceptable". Default: `null`.
     */
    suspend fun acceptLastValidated(context: FinalizationContext): FinalizationDecision? = null
}
