package com.dordatro.desktop.core.agent.finalize

/**
 * An optional justification of a failing verdict, as a closed label.
 */
enum class VerificationReason {
    /**
     * These names are the wire strings parsed by valueOf, and the longest one sets maximumBytes.
     */
    QUALIFIER_LOST,
    NUMBER_OR_UNIT_CHANGED,
    SCOPE_OVERSTATED,
    ATTRIBUTION_WRONG,
    DETAILS_MERGED,
    SELECTIVE_OMISSION,
    CONFLICT_UNREPORTED,
    COVERAGE_OVERSTATED,
    WRONG_SUPPORT_CITED,
}
