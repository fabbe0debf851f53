package com.dordatro.desktop.core.agent.finalize

/** Why a member goes to review. */
enum class ReviewReason {
    /**
     * A member can carry several reasons at once, since Review holds them as a set.
     */
    WHOLE_SOURCE_OR_SYNTHESIS,

    /** More than one distinct source participates. */
    MULTI_SOURCE,

    /** The request's source intent is not single-target. */
    REQUEST_NOT_SINGLE_TARGET,

    FIDELITY_SENSITIVE,
    AGENDA_OBLIGATIONS,
    COVERAGE_CLAIM,
    CITATION_DENSE_STRUCTURE,
    AUTHORITY_CLAIM,
    UNMAPPED_UNIT,

    /** The candidate is not a pure extraction. */
    NOT_EXTRACTIVE,

    /** The member did not finish as a normal answer. */
    NOT_ANSWERED_STATUS,
}
