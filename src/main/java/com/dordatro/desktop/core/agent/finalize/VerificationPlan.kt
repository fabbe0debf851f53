package com.dordatro.desktop.core.agent.finalize

/**
 * The verification items and their grouping into batches.
 */
data class VerificationPlan(
    val items: List<VerificationItem>,
    val batches: List<VerificationBatch>,
) {
    /** The single sentinel among [items]; fails unless there is exactly one. */
    val sentinel: RequestSentinel
        get() = items.filterIsInstance<VerificationItem.Sentinel>().single().sentinel
}
