/*
 * Lists the reasons a generated plan can be rejected; a PlanValidation.Rejected verdict carries
 * one, and a PlanOutcome.Fallback may carry one.
 */
package com.dordatro.desktop.core.agent.plan

/**
 * Why the validator rejected a generated plan.
 */
enum class PlanRejection {
    SCHEMA,
    UNKNOWN_SCHEMA_VERSION,
    UNKNOWN_TURN_HANDLE,
    UNKNOWN_SOURCE_HANDLE,
    STALE_HANDLE,
    KIND_RETRIEVAL_MISMATCH,
    INTENT_COVERAGE_CONTRADICTION,
    MISSING_INTENT,
    TARGETED_WITHOUT_TARGETS,
    OTHER_NOT_BOUNDED,
    LITERAL_DROPPED,
    BAD_LOCATOR,
    BAD_LANGUAGE_TAG,
    UNKNOWN_ALIAS,
    RESTORED_OUT_OF_BOUNDS,
}
