package com.dordatro.desktop.core.agent.finalize

/** The verdict a verification row assigns to one item. */
enum class VerificationVerdict {
    /**
     * These names mirror the verdict list in VerifierInstruction.TEXT, so rename both together.
     */
    SUPPORTED,
    PARTIALLY_SUPPORTED,
    CONTRADICTED,
    UNMAPPED_FACTUAL,
    NON_FACTUAL,
    MISSING_FROM_ANSWER,
    MISSING_EVIDENCE,

    /** Only for a conditional obligation that does not apply. */
    NOT_APPLICABLE,
}
