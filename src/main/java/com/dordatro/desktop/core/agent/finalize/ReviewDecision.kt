package com.dordatro.desktop.core.agent.finalize

/** The classification's verdict on one participating member. */
sealed interface ReviewDecision {

    /**
     * Every decision names the sentinel it speaks for, so a Skip's proof can be checked against
     * it.
     */
    val sentinel: RequestSentinel

    /**
     * The member's answer goes to review, for the [reasons] that sent it.
     */
    data class Review(
        override val sentinel: RequestSentinel,
        val reasons: Set<ReviewReason>,
    ) : ReviewDecision

    /**
     * Review is waived for this member, on the strength of [proof]. The
     * proof must dispose the same sentinel this decision speaks for: a
     * waiver for another question is not a waiver for this one.
     */
    data class Skip(
        override val sentinel: RequestSentinel,
        val proof: EngineSupportedProof,
    ) : ReviewDecision {
        /**
         * The check runs at construction, and require throws IllegalArgumentException, so a
         * mismatched Skip never exists.
         */
        init {
            require(proof.sentinel == sentinel) {
                "the proof must dispose this sentinel"
            }
        }
    }
}
