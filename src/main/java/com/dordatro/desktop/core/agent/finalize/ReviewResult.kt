package com.dordatro.desktop.core.agent.finalize

sealed interface ReviewResult {

    data object Passed : ReviewResult

    /**
     * failures may be empty while unverified or unconfirmed hold units; needsEvidence then stays
     * false, because it looks only at failures.
     */
    data class Failed(
        val failures: List<ItemFailure>,
        /**
         * Required collection units the verifier did not cover with a
         * verdict.
         */
        val unverified: List<String> = emptyList(),
        /**
         * Required collection units the producer never confirmed. Like
         * [unverified] it is a unit-level classification, not a
         * [VerificationVerdict].
         */
        val unconfirmed: List<String> = emptyList(),
    ) : ReviewResult {

        /** True when any failure's verdict is missing evidence. */
        val needsEvidence: Boolean
            get() = failures.any { it.verdict == VerificationVerdict.MISSING_EVIDENCE }
    }
}
