package com.dordatro.desktop.core.agent.finalize

/**
 * One verification batch: an id and the items it carries.
 */
data class VerificationBatch(
    val batchId: String,
    val items: List<VerificationItem>,
)
