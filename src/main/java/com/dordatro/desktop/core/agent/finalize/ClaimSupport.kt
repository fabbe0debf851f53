package com.dordatro.desktop.core.agent.finalize

/** Machine-support footprint of one claim id. */
data class ClaimSupport(
    val claimId: String,
    val sourceSupports: List<SourceSupport>,
    val productSupports: List<String>,
    val runSupports: List<String>,
) {
    /** Σ span handles across all source supports. */
    val spanHandleCount: Int get() = sourceSupports.sumOf { it.spanHandles.size }

    /** Σ non-span authorities (product and run supports). */
    val authorityCount: Int get() = productSupports.size + runSupports.size
}
