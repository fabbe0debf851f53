/*
 * Reasons a turn fell back; PlanDiagnostics records the constant's name, so renaming one changes
 * recorded diagnostics.
 */
package com.dordatro.desktop.core.agent.plan

enum class FallbackReason {
    TIMEOUT,
    UNAVAILABLE,
    QUOTA,
    ENTITLEMENT,
    POLICY,
    EGRESS_REFUSED,
    INVALID_PLAN,
    DIGEST_TOO_LARGE,
    PLANNED_OTHER,
    OMITTED_FRAGMENT,
    CLASS_DISABLED,
    BREAKER_OPEN,
    BYPASS_CACHED,
    ALIAS_ABSENT,
}
