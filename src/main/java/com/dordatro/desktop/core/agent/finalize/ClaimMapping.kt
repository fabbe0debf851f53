package com.dordatro.desktop.core.agent.finalize

/**
 * The reconciliation result for one `(text, spans)` pair against a claim map: the map itself
 * plus the span claim ids that were set aside, split by reason.
 */
data class ClaimMapping(
    val map: ClaimMap,
    /** Span claim_ids naming a claim absent from the map. */
    val inert: List<String>,
    /** Span claim_ids whose span the claim did not support. */
    val unsupported: List<String>,
) {
    /**
     * Inert ids come first, then unsupported; duplicates are kept and the list is rebuilt on every
     * read.
     */
    val dropped: List<String> get() = inert + unsupported
}
