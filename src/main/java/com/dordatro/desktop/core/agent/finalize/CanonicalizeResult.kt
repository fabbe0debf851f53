package com.dordatro.desktop.core.agent.finalize

/**
 * The result of canonicalizing an answer: either the canonical answer or the reason it was rejected.
 */
sealed interface CanonicalizeResult {

    /**
     * repairedClaims defaults to empty, so callers never handle null when nothing was repaired.
     */
    data class Canonical(
        val answer: CanonicalAnswer,
        val repairedClaims: List<String> = emptyList(),
    ) : CanonicalizeResult

    /**
     * No answer is produced; [sourceOffset] points at the offending place in the source.
     */
    data class Rejected(
        val reason: UnsafeMarkup,
        val sourceOffset: Int,
        val claimId: String? = null,
        val detail: String? = null,
    ) : CanonicalizeResult
}
