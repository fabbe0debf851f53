package com.dordatro.desktop.core.agent.plan

/**
 * Why a requested prior-evidence referent could not be carried into the planner.
 */
enum class PriorEvidenceFailure {
    /**
     * Reported through PriorEvidenceLoad.Unusable rather than thrown.
     */
    NOT_COMPLETED,
    NO_CITATIONS,
    UNANCHORED,
    OUT_OF_SCOPE,
    REVISION_MOVED,
    UNIT_MISSING,
    OFFSETS,
    HASH,
    MATERIALIZATION_CHANGED,
}
